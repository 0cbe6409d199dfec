/*
 * Supplies the guide_component_05 layout as a component anchored at the bottom, centered, with an
 * x offset of 40 and no y offset.
 */
package com.fentalia.meikangpatient.widget;

import android.view.LayoutInflater;
import android.view.View;

import com.fentalia.meikangpatient.R;
import com.fentalia.meikangpatient.inter.Component;

public class MutiComponent05 implements Component {

	
	@Override
	public View getView(LayoutInflater inflater) {
		// A null root leaves the view unattached and drops its XML layout params.
		return inflater.inflate(R.layout.guide_component_05, null);
	}

	@Override
	public int getAnchor() {
		return ANCHOR_BOTTOM;
	}

	@Override
	public int getFitPosition() {
		return FIT_CENTER;
	}

	@Override
	public int getXOffset() {
		return 40;
	}

	@Override
	public int getYOffset() {
		return 0;
	}


}
