/*
 * Runs a keyword search on a background task and then shows the results in two tabs, one for
 * albums and one for media. onCreateView inflates a loading frame and reads "keyword" from the
 * arguments; without arguments no search starts and the loading layout stays on screen.
 * doInBackground fills mediaList and albumList from the database, merging name and description
 * matches for albums without duplicates, and for login types other than "E" removes entries whose
 * year-month and version equal AppContext's userPhone and userAvatarUrl. onPostExecute then hides
 * the loading layout, builds the tab pager from the two lists and swaps it into the frame.
 */
package com.qh.tesla.fragment;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.qh.tesla.R;
import com.qh.tesla.app.AppContext;
import com.qh.tesla.db.MediaDbManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ralrono.th.greeandao.TbAlbum;
import ralrono.th.greeandao.MediaEntity;

/**
 * 搜索结果列表
 *
 */

public class SearchFragment extends Fragment {

    private ViewPager viewPager;
    private FrameLayout container;
    private View contentView;
    private ImageView loadingIcon;
    private LinearLayout loadingLayout;
    private String keyword;

    /**
     * Written on the background thread in doInBackground, and read on the main thread only in
     * onPostExecute, where the result fragments are built from them.
     */
    ArrayList<MediaEntity> mediaList = new ArrayList<>();
    ArrayList<TbAlbum> albumList = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.load_framelayout, container, false);
        this.container = (FrameLayout)view.findViewById(R.id.loadframe);
        loadingIcon = (ImageView)view.findViewById(R.id.infoOperating);
        loadingLayout = (LinearLayout)view.findViewById(R.id.infoOperatingLL);
        loadKeyword();

        return view;
    }

    private void loadKeyword() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            keyword = bundle.getString("keyword");
            search(keyword);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

    }

    private void search(final String keyword) {

        // Database queries run off the main thread, and every view change waits for onPostExecute.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {

                List<MediaEntity> mediaEntityList = MediaDbManager.getInstance().searchMediasByDescription(keyword);
                mediaList.addAll(mediaEntityList);
                List<TbAlbum> al = new ArrayList<>();
                // Name matches are added first, then description matches, and contains() drops
                // repeats by TbAlbum equality; for example, name hits [A, B] and description hits
                // [B, C] give [A, B, C].
                al.addAll(MediaDbManager.getInstance().searchAlbumsByName(keyword));
                al.addAll(MediaDbManager.getInstance().searchAlbumsByDescription(keyword));
                for (int i = 0; i < al.size(); i++) {
                    if (!albumList.contains(al.get(i))) {
                        albumList.add(al.get(i));
                    }
                }

                // 非 E 类型登录时，去掉与当前年月及版本一致的合集和音视频
                if(!AppContext.getInstance().loginType.equals("E")){
                    // Iterator.remove is used so entries can be dropped during the loop without a
                    // ConcurrentModificationException.
                    Iterator<TbAlbum> av = albumList.iterator();
                    while (av.hasNext()) {
                        TbAlbum alb = av.next();
                        // An album is removed only when both its year-month and its cbsNumber
                        // match; one match alone keeps it.
                        if(alb.getYearsMonth().equals(AppContext.getInstance().userPhone)
                                && alb.getCbsNumber().equals(AppContext.getInstance().userAvatarUrl)){
                            av.remove();
                        }
                    }

                    Iterator<MediaEntity> mv = mediaList.iterator();
                    while (mv.hasNext()) {
                        // Media entries follow the same two-field rule, using the album year-month
                        // and album version stored on each media.
                        MediaEntity medias = mv.next();
                        if(medias.getAlbumYearMonth().equals(AppContext.getInstance().userPhone)
                                && medias.getAlbumVersion().equals(AppContext.getInstance().userAvatarUrl)){
                            mv.remove();
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // The fragment may have been detached while the task ran, and in that case the
                // results are not shown.
                if (getActivity() == null) {
                    return;
                }
                loadingLayout.setVisibility(View.GONE);
                // The container is passed only for layout params; the view is attached later by
                // addView, after the loading content is removed.
                contentView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_search, SearchFragment.this.container, false);
                viewPager = (ViewPager)contentView.findViewById(R.id.search_pager);
                if (viewPager != null) {
                    SearchPagerAdapter adapter = new SearchPagerAdapter(getChildFragmentManager());
                    // Each tab title carries its result count, so three albums give the title "合集
                    // (3)".
                    adapter.addPage(SearchAlbumFragment.newInstance(albumList), "合集 (" + albumList.size() + ")");
                    adapter.addPage(SearchMediaFragment.newInstance(mediaList), "音乐/视频 (" + mediaList.size() + ")");
                    viewPager.setAdapter(adapter);
                    // A limit of 2 keeps both result pages in memory while switching tabs.
                    viewPager.setOffscreenPageLimit(2);
                }

                TabLayout tabs = (TabLayout)contentView.findViewById(R.id.search_tabs);
                // The tabs take their titles from the adapter's getPageTitle.
                tabs.setupWithViewPager(viewPager);
                viewPager.setCurrentItem(0);
                tabs.setSelectedTabIndicatorColor(getResources().getColor(R.color.color_default));
                // The first color is used for unselected tab text and the second for the selected
                // tab.
                tabs.setTabTextColors(Color.parseColor("#A3A3A3"),Color.parseColor("#25231B"));

                // Clearing the frame removes the loading views before the tab layout is added.
                container.removeAllViews();
                container.addView(contentView);
            }
        }.execute();

    }



    /**
     * Keeps pages and titles in two parallel lists that addPage extends together, so
     * getPageTitle(pos) always describes getItem(pos); pages must be added before the adapter is
     * set on the pager.
     */
    static class SearchPagerAdapter extends FragmentStatePagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public SearchPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public void addPage(Fragment fragment, String title){
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public Fragment getItem(int pos) {
            return fragments.get(pos);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int pos) {
            return titles.get(pos);
        }
    }


}
