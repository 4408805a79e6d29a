/*
 * Shows a list of ads as ViewPager pages, one image per ad, loaded by Glide with placeholder and
 * error images. Tapping an image without network only shows a toast. With network, the tap reports
 * the click to StatisticsReporter and BehaviorStats. Type "0" ads, and type "2" ads that have an
 * outside URL, also post a record through reportAdClick using the caller's response handler. A
 * type "2" ad with an outside URL then opens that URL in a viewing activity.
 */
package com.qh.tesla.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.loopj.android.http.TextHttpResponseHandler;
import com.qh.tesla.R;
import com.qh.tesla.api.ApiRequests;
import com.qh.tesla.api.StatisticsReporter;
import com.qh.tesla.bean.Ad;
import com.qh.tesla.util.BehaviorStats;
import com.qh.tesla.util.DeviceUtil;
import com.qh.tesla.util.PhoneUtils;
import com.qh.tesla.util.ToastUtils;

import java.util.List;

public class PicAdapter extends PagerAdapter {

    private Context context;
    private List<Ad> ads;

    private TextHttpResponseHandler tracker;

    public PicAdapter(Context context, List<Ad> ads, TextHttpResponseHandler tracker) {
        this.context = context;
        this.ads = ads;
        this.tracker = tracker;
    }

    @Override
    public int getCount() {
        // A null list gives zero pages, so instantiateItem never runs for it.
        if (ads != null) {
            return ads.size();
        }
        return 0;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = LayoutInflater.from(context.getApplicationContext()).inflate(R.layout.recommend_page_item, container, false);

        ImageView imageView = (ImageView) view.findViewById(R.id.image);
        ImageView typeImage = (ImageView) view.findViewById(R.id.image_type);

        if (ads.size() > 0) {
            final Ad ad = ads.get(position);
            Glide.with(context)
                    .load(ad.getPictureUrl())
                    .error(R.drawable.adloadingfailed)
                    .placeholder(R.drawable.adloading)
                    .into(imageView);
            // Only type "0" ads get the small video icon; other types keep the layout's default.
            if (ad.getType().equals("0")) {
                typeImage.setImageResource(R.drawable.icon_video_little);

            }
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!DeviceUtil.isNetworkAvailable()) {
                        ToastUtils.showToast(context, context.getResources().getString(R.string
                                .no_net_tag));
                    } else {
                        //统计
                        StatisticsReporter.getInstance().reportVersionAdClick(String.valueOf(ad.getId()), ad.getName(), null, null);

                        BehaviorStats.reportAd(ad);
                        if (ad.getType().equals("0")) {
                            // Positions are reported one-based, so the first page is sent as 1.
                            reportAdClick(ad, position + 1);

                        } else if (ad.getType().equals("2")) {
                            // A type "2" ad without an outside URL is neither recorded here nor
                            // opened; any other type code gets only the two earlier reports.
                            if (!PhoneUtils.isEmpty(ad.getOutUrl())) {
                                reportAdClick(ad, position + 1);
                                Uri uri = Uri.parse(ad.getOutUrl());
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                context.startActivity(intent);

                            }
                        }
                    }
                }
            });
        }
        container.addView(view);
        return view;
    }

    /**
     * Builds one click record as a fastjson object and sends it with ApiRequests.saveStatistics,
     * whose response goes to the tracker handler passed in at construction.
     */
    private void reportAdClick(Ad ad, int position) {
        JSONObject mData = new JSONObject();
        try {
            // The timestamp is the current time minus 2 * 2000 = 4000 milliseconds.
            mData.put("time", System.currentTimeMillis() - 2 * 2000);
            mData.put("op", "click-ad");
            mData.put("target", ad.getId() + "");
            mData.put("resultPosition", "位置" + position);
            mData.put("resultName", ad.getName());
            if (ad != null && ad.getVersion() != null) {
                // The two listed version strings are both reported under one fixed label, any
                // other version is sent as is, and a null version is sent as an empty string.
                if (ad.getVersion().equals("游客") || ad.getVersion().equals("非会员")) {
                    mData.put("resultVersion", "体验专区");
                } else {
                    mData.put("resultVersion", ad.getVersion());

                }
            } else {
                mData.put("resultVersion", "");
            }
            // Device model and OS version are added so that each record carries its device.
            mData.put("devm", DeviceUtil.getModel());
            mData.put("devs", "Android " + DeviceUtil.getOsVersion());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiRequests.saveStatistics(context, mData, tracker);

    }

}
