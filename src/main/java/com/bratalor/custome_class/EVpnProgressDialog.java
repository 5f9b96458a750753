/*
 * Dialog that shows the progress layout, with Glide loading the loading drawable into its image
 * view. The window background is made transparent so only the layout's own content is visible.
 */
package com.bratalor.custome_class;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bratalor.R;

public class EVpnProgressDialog extends Dialog {

    public EVpnProgressDialog(@NonNull Context context) {
        super(context);
        setContentView(R.layout.progress_bar_design);
        ImageView imageView = findViewById(R.id.imageViewProgress);

        Glide.with(context).load(R.drawable.loading).into(imageView);
        if (getWindow() != null)
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
}
