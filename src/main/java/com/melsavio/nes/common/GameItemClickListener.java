/*
 * Opens a game when a list row is clicked, sometimes behind an interstitial ad. onItemClick looks
 * up the clicked GameItem by position, and only items of type 2 react. When AdHelper already has a
 * loaded interstitial, the game starts from the ad's onAdClosed callback; otherwise it starts
 * right away. launchGame copies the item's bin path and names into a GameDescription, starts
 * NesEmulatorActivity with it, and records an analytics event carrying the item's Chinese name.
 */
package com.melsavio.nes.common;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.melsavio.nes.bean.GameItem;
import com.google.android.gms.ads.AdListener;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

import nostalgia.appnes.NesEmulatorActivity;
import nostalgia.framework.base.EmulatorActivity;
import nostalgia.framework.ui.gamegallery.GameDescription;

public class GameItemClickListener implements BaseQuickAdapter.OnItemClickListener {

    private List<GameItem> items;

    public GameItemClickListener(List<GameItem> items) {
        this.items = items;
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, final View view, int position) {
        // The position indexes the list given to the constructor, so that list must stay in step
        // with the adapter's data.
        final GameItem item = items.get(position);
        if (item.type == 2) {
            if (AdHelper.getInstance().isInterstitialLoaded()) {
                // If ads are turned off by then, AdHelper calls onAdClosed at once, so the game
                // still starts.
                AdHelper.getInstance().showInterstitialAd(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                        launchGame(view.getContext(), item);
                    }
                });
            } else {
                launchGame(view.getContext(), item);
            }
        }
    }

    private void launchGame(Context context, GameItem item) {
        GameDescription desc = new GameDescription();
        desc.path = item.bin;
        desc.name = item.name_en;
        desc.name_zh = item.name_zh;
        desc.lastGameTime = System.currentTimeMillis();
        Intent intent = new Intent(context, getEmulatorClass());
        intent.putExtra("game", desc);
        intent.putExtra("slot", 0);
        intent.putExtra("fromGallery", true);
        context.startActivity(intent);
        MobclickAgent.onEvent(context,"GAME_ITEM_NAME",item.name_zh);
    }

    private Class<? extends EmulatorActivity> getEmulatorClass() {
        return NesEmulatorActivity.class;
    }

}
