/*
 * Implementers expose two TextView widgets and an ImageView badge so callers can update them.
 */
package com.ralbevia.tmu.neoInterface;

import android.widget.ImageView;
import android.widget.TextView;

public interface AlrimInterface {

    TextView getAlrimTextView();

    TextView getTalkCount();

    ImageView getNewBadge();
}
