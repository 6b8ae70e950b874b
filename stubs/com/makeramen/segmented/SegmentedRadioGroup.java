// Small stand-in for the segmented-control widget (com.makeramen.segmented; not served by any registry), written for
// this project: a plain RadioGroup that layouts can inflate under this name.
package com.makeramen.segmented;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

public class SegmentedRadioGroup extends RadioGroup {

	public SegmentedRadioGroup(Context aCtx) {
		super(aCtx);
	}

	public SegmentedRadioGroup(Context aCtx, AttributeSet aAttrs) {
		super(aCtx, aAttrs);
	}
}
