package com.callator.mobile.sdk.activity;

import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import com.callator.sdk.R;

/**
 * Shows the thank-you image of a submitted survey (extra "image_file"); a tap closes it.
 */
public class ThankYouActivity extends AbstractActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.callator_activity_thank_you;
    }

    @Override
    protected void afterViews() {
        ImageView image = (ImageView) findViewById(R.id.image);
        image.setImageBitmap(BitmapFactory.decodeFile(getIntent().getStringExtra("image_file")));
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
