/*
 * Shows the featured games as a list built in code. The adapter and the click listener share one
 * list object, so a tap always resolves against the rows on screen. refreshData copies the
 * manager's current featured set into that list and can be called again after onCreateView.
 */
package com.melsavio.nes.featured;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.blankj.utilcode.util.ConvertUtils;
import com.melsavio.nes.all.CZAllAdapter;
import com.melsavio.nes.bean.GameItem;
import com.melsavio.nes.common.FeaturedManager;
import com.melsavio.nes.common.GameItemClickListener;
import com.melsavio.nes.widget.SimpleDividerDecoration;

import java.util.ArrayList;
import java.util.List;

/**
 * The featured tab: the featured games in the all-games row layout; a tap launches the game.
 */
public class CZFeaturedFragment extends Fragment {

    /**
     * This same instance goes to the adapter and to GameItemClickListener, so it must be changed
     * in place and never replaced.
     */
    private List<GameItem> games = new ArrayList<>();
    private CZAllAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        RecyclerView recyclerView = new RecyclerView(inflater.getContext());
        recyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        // 6dp gaps between rows, none after the last one.
        recyclerView.addItemDecoration(new SimpleDividerDecoration(ConvertUtils.dp2px(6f), false));
        adapter = new CZAllAdapter(games);
        adapter.bindToRecyclerView(recyclerView);
        adapter.setOnItemClickListener(new GameItemClickListener(games));
        refreshData();
        return recyclerView;
    }

    /**
     * Does nothing until the view has been created.
     */
    public void refreshData() {
        if (adapter == null) {
            return;
        }
        // Clearing and refilling in place keeps the click listener's list identical to what the
        // adapter shows.
        games.clear();
        games.addAll(FeaturedManager.getInstance().getFeaturedGames());
        adapter.setNewData(games);
    }
}
