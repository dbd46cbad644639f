/*
 * Shows the game catalogue as a sectioned, scrollable list with a letter side bar, a search box
 * and a scan button. The adapter and the row click listener share one games list, so each reload
 * or search result is applied by clearing and refilling that same list and then handing it back to
 * the adapter. The catalogue comes from FeaturedManager: reloadGames copies it in, and typing in
 * the search box replaces it with results that arrive through onSearchResult. Star taps update
 * FavoriteStore and ask FeaturedManager to refresh. The views are built in onCreateView, and any
 * reload or result that comes before that is ignored because adapter is still null.
 */
package com.melsavio.nes.all;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.blankj.utilcode.util.ConvertUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.melsavio.nes.bean.GameItem;
import com.melsavio.nes.common.FavoriteStore;
import com.melsavio.nes.common.FeaturedManager;
import com.melsavio.nes.common.GameItemClickListener;
import com.melsavio.nes.common.GameSearcher;
import com.melsavio.nes.scan.ScanNesActivity;
import com.melsavio.nes.widget.QuickIndexBar;
import com.melsavio.nes.widget.SimpleDividerDecoration;

import java.util.ArrayList;
import java.util.List;

import nostalgia.appnes.R;

public class CZAllFragment extends Fragment implements GameSearcher.SearchCallback {

    /**
     * Owned by the fragment and passed by reference to the adapter and the click listener. It is
     * only changed in place and is never reassigned.
     */
    private List<GameItem> games = new ArrayList<>();

    private LinearLayoutManager layoutManager;

    private FrameLayout quickIndexBarWrapper;
    private RecyclerView recyclerView;
    private QuickIndexBar quickIndexBar;

    private EditText searchEdit;
    private ImageView scanButton;
    private ImageView deleteButton;

    private GameSearcher searcher = new GameSearcher();
    private CZAllAdapter adapter;
    /**
     * Bound to the looper of the thread that constructs the fragment. Search results are posted
     * here before the list and adapter are touched.
     */
    private Handler handler = new Handler();

    /**
     * The orientation the side-bar margins were last applied for. It starts as undefined, so the
     * first configuration change always reapplies them.
     */
    private int orientation = Configuration.ORIENTATION_UNDEFINED;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_all, container, false);
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        quickIndexBarWrapper = view.findViewById(R.id.quick_index_bar_wrapper);
        recyclerView = view.findViewById(R.id.recycler_view);
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new SimpleDividerDecoration(ConvertUtils.dp2px(6f), false));

        adapter = new CZAllAdapter(games);
        adapter.bindToRecyclerView(recyclerView);
        adapter.setEmptyView(R.layout.item_search_empty);
        // Row taps are looked up in the same games list, so a tapped position always matches the
        // item on screen.
        adapter.setOnItemClickListener(new GameItemClickListener(games));
        adapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter1, View view, int position) {

                // Only game rows (type 2) toggle. The favorite is keyed by English name, and the
                // row's featured flag is flipped to match. Only that row is redrawn, and then
                // FeaturedManager is told to refresh.
                if (view.getId() == R.id.layout_star) {
                    GameItem gameItem = games.get(position);
                    if (gameItem.type == 2) {
                        FavoriteStore store = new FavoriteStore();
                        if (store.isFavorite(gameItem.name_en)) {
                            store.removeFavorite(gameItem.name_en);
                            gameItem.featured = false;
                        } else {
                            store.addFavorite(gameItem.name_en);
                            gameItem.featured = true;
                        }
                        adapter.notifyItemChanged(position);
                        FeaturedManager.getInstance().refreshFeatured(getContext());
                    }
                }

            }
        });

        //右侧字母
        quickIndexBar = view.findViewById(R.id.quick_index_bar);
        //设置侧边栏按下监听
        quickIndexBar.setOnTouchLetterChangeListenner(new QuickIndexBar.OnLetterChangeListener() {
            @Override
            public void onLetterChanged(boolean touching, String text) {
                // The list moves only while the finger is on the bar. The star entry scrolls to
                // the top. Any other letter scrolls to the first header row whose subtitle equals
                // it; for example, touching "C" puts the first type-1 item with subtitle "C" at
                // the top with zero offset. A letter with no such header leaves the list where it
                // is.
                if (touching) {
                    if (!text.equals("☆")) {
                        int position = -1;

                        for (int i = 0; i < games.size(); i++) {
                            GameItem item = games.get(i);
                            if (item.type == 1 && item.subtitle.equals(text)) {
                                position = i;
                                break;
                            }
                        }
                        if (position != -1) {
                            layoutManager.scrollToPositionWithOffset(position, 0);
                        }
                    } else {
                        layoutManager.scrollToPositionWithOffset(0, 0);
                    }
                }
            }
        });

        deleteButton = view.findViewById(R.id.image_delete);
        // Hidden while the search box is empty. afterTextChanged keeps its visibility in step with
        // the text.
        deleteButton.setVisibility(View.INVISIBLE);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the text fires afterTextChanged, which restores the full catalogue.
                searchEdit.setText("");
            }
        });

        searchEdit = view.findViewById(R.id.edit_search);
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // An empty box restores the full catalogue. Any other text starts a search over
                // FeaturedManager's games, and the results come back later through onSearchResult.
                if (TextUtils.isEmpty(editable)) {
                    deleteButton.setVisibility(View.INVISIBLE);
                    reloadGames();
                } else {
                    deleteButton.setVisibility(View.VISIBLE);
                    searcher.search(editable.toString(), FeaturedManager.getInstance().getGames(), CZAllFragment.this);
                }
            }
        });
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The search key only hides the keyboard, because a search already runs on every
                // text change. Returning false leaves the default editor-action handling in place.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    InputMethodManager manager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    manager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                return false;
            }
        });

        scanButton = view.findViewById(R.id.image_float_scan);
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Scanning needs external storage write access. Without it, the permission is
                // requested with request code 1 and the scan screen is not opened on this tap.
                if(hasStoragePermission()){
                    startActivity(new Intent(getContext(), ScanNesActivity.class));
                } else {
                    requestStoragePermission();
                }
            }
        });

        reloadGames();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Acts only when the orientation has actually changed. The margin and padding dimensions
        // are read again because resources now resolve against the new configuration, so any
        // orientation-specific values take effect.
        if (newConfig.orientation != orientation) {
            orientation = newConfig.orientation;
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) quickIndexBarWrapper.getLayoutParams();
            layoutParams.topMargin = getResources().getDimensionPixelOffset(R.dimen.quick_bar_margin_top_bottom);
            layoutParams.bottomMargin = getResources().getDimensionPixelOffset(R.dimen.quick_bar_margin_top_bottom);
            quickIndexBarWrapper.setLayoutParams(layoutParams);
            quickIndexBarWrapper.setPadding(0, 0, 0, getResources().getDimensionPixelOffset(R.dimen.quick_bar_padding_bottom));
        }
    }

    /**
     * Replaces the shown list with FeaturedManager's full catalogue. It does nothing until the
     * catalogue is loaded and the views exist, so callers may invoke it at any point after
     * construction.
     */
    public void reloadGames() {
        if (FeaturedManager.getInstance().getGames() == null || adapter == null) {
            return;
        }

        games.clear();
        games.addAll(FeaturedManager.getInstance().getGames());
        adapter.setNewData(games);
    }

    @Override
    public void onSearchResult(final List<GameItem> results) {
        // Posting through the handler runs the list swap on the handler's thread, whichever thread
        // delivered the results. The adapter check drops results that arrive before the views are
        // built.
        handler.post(new Runnable() {
            @Override
            public void run() {

                if (adapter == null) {
                    return;
                }

                games.clear();
                games.addAll(results);
                adapter.setNewData(games);
            }
        });

    }

    /**
     * Returns true only when write access to external storage is currently granted.
     */
    private boolean hasStoragePermission() {
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    private void requestStoragePermission(){
        ActivityCompat.requestPermissions(getActivity(), new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1);
    }
}
