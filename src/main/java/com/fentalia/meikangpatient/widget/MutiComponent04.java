/*
 * Supplies the guide_component_04 layout as a component anchored on the right, centered, with no x
 * offset and a y offset of −40.
 */
package com.fentalia.meikangpatient.widget;

import android.view.LayoutInflater;
import android.view.View;

import com.fentalia.meikangpatient.R;
import com.fentalia.meikangpatient.inter.Component;

public class MutiComponent04 implements Component {

	@Override
	public View getView(LayoutInflater inflater) {
		// A null root leaves the view unattached and drops its XML layout params.
		return inflater.inflate(R.layout.guide_component_04, null);
	}

	@Override
	public int getAnchor() {
		return ANCHOR_RIGHT;
	}

	@Override
	public int getFitPosition() {
		return FIT_CENTER;
	}

	@Override
	public int getXOffset() {
		return 0;
	}

	@Override
	public int getYOffset() {
		return -40;
	}


}
