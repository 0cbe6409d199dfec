/*
 * Wrapper for the doctor list returned by the hospital-doctor query. Each entry is a DataBean
 * filled through its setters by a JSON parser. Several fields that look numeric, such as
 * patientNum and hospId, are strings, so the parser must receive them as text-compatible values.
 */
package com.fentalia.meikangpatient.bean;

/**
 * getDrByHosp的返回：data为医生列表（fastjson按DataBean解析）
 */
public class DoctorInfos {

    /**
     * Static nested class, so a parser can create instances without an outer DoctorInfos object.
     */
    public static class DataBean {
        private int id;
        private String drName;
        private String position;
        private String patientNum;
        private String hospId;
        private String mobile;
        private String showName;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getDrName() {
            return drName;
        }

        public void setDrName(String drName) {
            this.drName = drName;
        }

        public String getPosition() {
            return position;
        }

        public void setPosition(String position) {
            this.position = position;
        }

        public String getPatientNum() {
            return patientNum;
        }

        public void setPatientNum(String patientNum) {
            this.patientNum = patientNum;
        }

        public String getHospId() {
            return hospId;
        }

        public void setHospId(String hospId) {
            this.hospId = hospId;
        }

        public String getMobile() {
            return mobile;
        }

        public void setMobile(String mobile) {
            this.mobile = mobile;
        }

        /**
         * The getter's lower-case s differs from the setter setShowName. Both use the showName
         * field.
         */
        public String getshowName() {
            return showName;
        }

        public void setShowName(String showName) {
            this.showName = showName;
        }
    }
}
