/*
 * Binds a flat list of games to a RecyclerView as two row kinds: items with type 2 become game
 * rows with a cover, a localized title and a star state, and items with type 1 become header rows
 * that show only their subtitle. Taps on a game row's star area are passed on to whatever
 * child-click listener the owner sets.
 */
package com.melsavio.nes.all;

import android.graphics.Bitmap;
import android.support.annotation.Nullable;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.melsavio.nes.bean.GameItem;
import com.melsavio.nes.common.BitmapPlaceholder;

import java.io.File;
import java.util.List;

import nostalgia.appnes.R;

public class CZAllAdapter extends BaseMultiItemQuickAdapter<GameItem, BaseViewHolder> {

    public CZAllAdapter(@Nullable List<GameItem> data) {
        super(data);
        // Each item's type field selects its layout: 2 for a game row and 1 for a header row.
        addItemType(2, R.layout.item_all_game_normal);
        addItemType(1, R.layout.item_all_game_subtitle);
    }

    @Override
    protected void convert(BaseViewHolder helper, GameItem item) {
        convertItem(helper, item);
    }

    protected void convertItem(BaseViewHolder helper, GameItem item) {
        if (item.type == 2) {
            ImageView imageView = helper.getView(R.id.image_cover);
            TextView textView = helper.getView(R.id.text_title);
            helper.setVisible(R.id.image_star, item.featured);
            helper.setVisible(R.id.image_no_star, !item.featured);
            RequestOptions options = new RequestOptions().centerCrop();

            // A cover file that exists on disk is loaded by its path. When it is missing, a bitmap
            // generated from the English name is shown instead, so every game row gets a cover.
            if (new File(item.pic).exists()) {
                Glide.with(mContext)
                        .load(item.pic)
                        .apply(options)
                        .into(imageView);
            } else {
                Bitmap bitmap = BitmapPlaceholder.createPlaceholder(item.name_en);
                Glide.with(mContext)
                        .load(bitmap)
                        .apply(options)
                        .into(imageView);
            }

            // Devices whose locale country is CN show the Chinese name and all others show the
            // English name. This is the same test LoadGameTask uses to choose which name to group
            // and sort by.
            if (mContext.getResources().getConfiguration().locale.getCountry().equalsIgnoreCase("CN")) {
                textView.setText(item.name_zh);
            } else {
                textView.setText(item.name_en);
            }
            // Taps on the star area go to the child-click listener rather than the row click
            // listener.
            helper.addOnClickListener(R.id.layout_star);
        }
        if (item.type == 1) {
            helper.setText(R.id.text_title, item.subtitle);
        }
    }
}
