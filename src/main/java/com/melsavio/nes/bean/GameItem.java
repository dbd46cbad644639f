package com.melsavio.nes.bean;

import com.chad.library.adapter.base.entity.MultiItemEntity;

/**
 * One row of the game lists, read by Gson from the configs: type 2 is a game, type 1 a letter
 * subtitle.
 */
public class GameItem implements MultiItemEntity {
    public int type;
    public boolean featured;
    public String pic;
    public String bin;
    public String name_en;
    public String name_zh;
    public String subtitle;

    @Override
    public int getItemType() {
        return type;
    }
}
