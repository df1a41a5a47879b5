/*
 * Shows the image named by the "image_url" extra through the shared ImageLoader, with options from
 * Commons.AIUConfig, which also sets the loader up on first use. The close view ends the screen.
 */
package com.ralbevia.tmu.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralbevia.tmu.R;

/**
 * An attached image of a notice (MboxView), shown whole: the "image_url" extra.
 */
public class MboxImageView extends Activity {

    Commons cm = new Commons();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.mbox_image);

        ImageView iv_image = (ImageView) findViewById(R.id.iv_mv_image);
        ImageLoader.getInstance().displayImage(getIntent().getStringExtra("image_url"), iv_image, cm.AIUConfig(this));

        findViewById(R.id.iv_mv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                // Called after finish: the screen beneath gets no enter animation, and this one
                // fades out.
                overridePendingTransition(0, android.R.anim.fade_out);
            }
        });
    }
}
