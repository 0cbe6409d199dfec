/*
 * Carries data only in the nested DataBean: type, model and sn strings for one device.
 */
package com.fentalia.meikangpatient.bean;

import java.io.Serializable;

/**
 * patientSN/list 的返回：data 中每条是一台已绑定的仪器（类型、型号、编码）。
 */
public class SNBEAN {

	/**
	 * Only this nested class implements Serializable, so single device records can be serialized
	 * but the outer SNBEAN cannot.
	 */
	public static class DataBean implements Serializable {
		private String type;
		private String model;
		private String sn;

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

		public String getModel() {
			return model;
		}

		public void setModel(String model) {
			this.model = model;
		}

		public String getSn() {
			return sn;
		}

		public void setSn(String sn) {
			this.sn = sn;
		}
	}
}
