/*
 * Like AlrimInterface, implementers expose two TextView widgets and one ImageView badge for
 * callers.
 */
package com.ralbevia.tmu.neoInterface;

import android.widget.ImageView;
import android.widget.TextView;

public interface TalkInterface {

    TextView getTalkTextView();

    TextView getAlrimCount();

    ImageView getNewBadge();
}
