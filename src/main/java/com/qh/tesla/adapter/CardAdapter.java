package com.qh.tesla.adapter;

import android.content.Context;
import android.content.res.Configuration;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.qh.tesla.R;
import com.qh.tesla.app.AppContext;
import com.qh.tesla.bean.AlbumXMedias;
import com.qh.tesla.bean.Media;
import com.qh.tesla.bean.MediaPub;
import com.qh.tesla.util.DeviceUtil;
import com.qh.tesla.util.PreferenceUtil;
import com.qh.tesla.util.RoundedCornersTransform;
import com.qh.tesla.widget.ItemSpacing;

import java.util.List;

public class CardAdapter extends RecyclerView.Adapter<CardAdapter.ViewHolder> {
	/**
	 * The caller's list is stored without a copy, so updateData and clear empty and refill that
	 * same list in place.
	 */
	private List<AlbumXMedias> albums;
	private Context context;

	/**
	 * Sizes each inflated card to its parent in createHolder and sets per-position spacing in
	 * bindHolder.
	 */
	private ItemSpacing cardDecorator = new ItemSpacing();

	private CardClickListener listener;
	private int mode;
	private RoundedCornersTransform roundTransform;
	// 版本名称
	private String series;
	/**
	 * Replaced on every bind, so it only ever refers to the most recently bound card's grid.
	 */
	private MediaAdapter2 mediaAdapter;
	/**
	 * Used both as the grid's column count and as the divisor for thumbnail width, so changing it
	 * resizes thumbnails too.
	 */
	private final int spanCount = 3;

	public CardAdapter(List<AlbumXMedias> albums, Context context,
			int playMode, CardClickListener listener) {
		this.albums = albums;
		this.context = context;
		this.mode = playMode;
		this.listener = listener;
		// One rounded-corner transform with radius 5, shared by every thumbnail load.
		roundTransform = new RoundedCornersTransform(context, 5);
	}

	// 更新数据
	public void updateData(List<AlbumXMedias> scAlbumXMedias, String maxVersion) {
		// The list is cleared before addAll, so passing the adapter's own list here would leave it
		// empty.
		this.albums.clear();
		this.albums.addAll(scAlbumXMedias);
		series = maxVersion;
		notifyDataSetChanged();
	}

	/**
	 * Replaces the list and sets series the same way as the two-argument form.
	 */
	public void updateData(List<AlbumXMedias> scAlbumXMedias, String versone_name, String rainbowBg) {
		this.albums.clear();
		this.albums.addAll(scAlbumXMedias);
		series = versone_name;
		notifyDataSetChanged();
	}

	/**
	 * Empties the list but keeps series, so later binds still use the last series.
	 */
	public void clear() {
		this.albums.clear();
		notifyDataSetChanged();
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createHolder(parent, viewType);
	}

	public ViewHolder createHolder(ViewGroup parent, int viewType) {
		View itemView = LayoutInflater.from(parent.getContext()).inflate(
				R.layout.view_card_item, parent, false);
		// Card width is fitted to the parent once, when the view is created; recycled views keep
		// that width.
		cardDecorator.fitItemWidth(parent, itemView);
		return new ViewHolder(itemView);
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		bindHolder(holder, position);
	}

	public void bindHolder(ViewHolder holder, int position) {
		// Spacing depends on position and item count, so it is set again on every bind rather than
		// at creation.
		cardDecorator.applyItemSpacing(holder.itemView, position,
				getItemCount());
		final AlbumXMedias album = albums.get(position);

		// Only a gift value of 1 shows the ribbon; if series matches no branch in applyGiftImage,
		// the ribbon keeps whatever image it had before.
		if (album.getGift() == 1) {
			holder.nameText.setText(album.getName());
			holder.giftBg.setVisibility(View.VISIBLE);
			applyGiftImage(holder);
		} else {
			holder.nameText.setText(album.getName());
			holder.giftBg.setVisibility(View.GONE);
		}

		applyCardBackground(holder);

		// 显示日期
		if (series.equals("周边")) {
			holder.dateText.setVisibility(View.GONE);
		} else {
			holder.dateText.setVisibility(View.VISIBLE);
			if (!TextUtils.isEmpty(album.getYearsMonth())) {
				holder.dateText.setText(album.getYearsMonth().substring(0, 4)
						+ "年" + album.getYearsMonth().substring(4, 6) + "月");
			} else {
				holder.dateText.setText("");
			}
		}

		// 体验专区不显示时间
		if (!TextUtils.isEmpty(album.getName())) {
			// Runs after the date block, so it overrides VISIBLE with INVISIBLE for this album
			// name, keeping the date's space in the layout.
			if ("体验专区".equals(album.getName()))
				holder.dateText.setVisibility(View.INVISIBLE);
		}

		// 显示月龄信息
		if (series.contains("系列")) {
			holder.babyMonthText.setVisibility(View.VISIBLE);
			if (this.albums != null && this.albums.size() > position
					&& this.albums.get(position) != null
					&& !TextUtils.isEmpty(this.albums.get(position).getVersion())) {
				holder.babyMonthText.setText(this.albums.get(position)
						.getVersion().substring(0,
								this.albums.get(position).getVersion().length() - 1));
			} else {
				holder.babyMonthText.setText("");
			}
		} else {
			holder.babyMonthText.setVisibility(View.GONE);
		}

		if("".equals(album.getCopyright()) || album.getCopyright() == null) {
			holder.copyrightButton.setVisibility(View.GONE);
		} else {
			holder.copyrightButton.setVisibility(View.VISIBLE);
			if(listener != null) {
				holder.copyrightButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						listener.onCopyrightClick(album.getCopyright());
					}
				});
			}
		}
		//判断是否有新过媒资
		if(com.qh.tesla.db.MediaDbManager.getInstance().hasNewMedia(albums.get(position).getId())) {
			holder.newBadge.setVisibility(View.VISIBLE);
		} else {
			holder.newBadge.setVisibility(View.GONE);
		}

		// A fresh grid layout manager and a fresh nested adapter are set on every bind, so a
		// recycled card never shows another album's media.
		holder.mediaList.setLayoutManager(new GridLayoutManager(context, spanCount,
				LinearLayoutManager.VERTICAL, false));
		mediaAdapter = new MediaAdapter2(position);
		holder.mediaList.setAdapter(mediaAdapter);
	}

	/**
	 * Chooses the accent line color and card background by exact series name. For "体验专区" the color
	 * resource id stored under "current_bg" picks the pair, and 0 counts as colorPrimary. If
	 * nothing matches, the views keep their earlier backgrounds.
	 */
	private void applyCardBackground(ViewHolder holder) {
		if (series.equals("启蒙系列")) {
			holder.blockLine.setBackgroundResource(R.color.qimeng);
			holder.block.setBackgroundResource(R.drawable.bg_qimeng_cardbg);
		} else if (series.equals("彩虹版")) {
			holder.blockLine.setBackgroundResource(R.color.rainbow);
			holder.block.setBackgroundResource(R.drawable.bg_rainbow_cardbg);
		} else if (series.equals("成长版")) {
			holder.blockLine.setBackgroundResource(R.color.growup);
			holder.block.setBackgroundResource(R.drawable.bg_growup_cardbg);
		} else if (series.equals("进阶系列")) {
			holder.blockLine.setBackgroundResource(R.color.jingjie);
			holder.block.setBackgroundResource(R.drawable.bg_jingjie_cardbg);
		} else if (series.equals("星空版")) {
			holder.blockLine.setBackgroundResource(R.color.star);
			holder.block.setBackgroundResource(R.drawable.bg_star_cardbg);
		} else if (series.equals("学习版")) {
			holder.blockLine.setBackgroundResource(R.color.study);
			holder.block.setBackgroundResource(R.drawable.bg_study_cardbg);
		} else if (series.equals("幼幼版")) {
			holder.blockLine.setBackgroundResource(R.color.child);
			holder.block.setBackgroundResource(R.drawable.bg_child_cardbg);
		} else if (series.equals("快乐版")) {
			holder.blockLine.setBackgroundResource(R.color.happy);
			holder.block.setBackgroundResource(R.drawable.bg_happy_cardbg);
		} else if (series.equals("挑战系列")) {
			holder.blockLine.setBackgroundResource(R.color.challenge);
			holder.block.setBackgroundResource(R.drawable.bg_challenge_cardbg);
		} else if (series.equals("体验专区")) {
			int bgResId = PreferenceUtil.getInt(context, "current_bg");
			if (bgResId == R.color.colorPrimary || bgResId == 0) {
				holder.blockLine.setBackgroundResource(R.color.colorPrimary);
				holder.block.setBackgroundResource(R.drawable.bg_ccolorprimary_cardbg);
			} else if (bgResId == R.color.yellow) {
				holder.blockLine.setBackgroundResource(R.color.yellow);
				holder.block.setBackgroundResource(R.drawable.bg_yellow_cardbg);
			} else if (bgResId == R.color.pink) {
				holder.blockLine.setBackgroundResource(R.color.pink);
				holder.block.setBackgroundResource(R.drawable.bg_pink_cardbg);
			} else if (bgResId == R.color.orange) {
				holder.blockLine.setBackgroundResource(R.color.orange);
				holder.block.setBackgroundResource(R.drawable.bg_orange_cardbg);
			} else if (bgResId == R.color.green) {
				holder.blockLine.setBackgroundResource(R.color.green);
				holder.block.setBackgroundResource(R.drawable.bg_green_cardbg);
			}
		} else if (series.equals("周边")) {
			holder.blockLine.setBackgroundResource(R.color.related_color);
			holder.block.setBackgroundResource(R.drawable.bg_related_cardbg);
		}
	}

	/**
	 * Chooses the gift ribbon drawable by series. "游客" and "体验专区" take the color from AppContext's
	 * primary color, not the stored preference used for card backgrounds, and 0 counts as the blue
	 * variant.
	 */
	private void applyGiftImage(ViewHolder holder) {
		if (series.equals("启蒙系列")) {
			holder.giftBg.setImageResource(R.drawable.bg_qimeng_gift);
		} else if (series.equals("彩虹版")) {
			holder.giftBg.setImageResource(R.drawable.bg_rainbow_gift);
		} else if (series.equals("成长版")) {
			holder.giftBg.setImageResource(R.drawable.bg_growup_gift);
		} else if (series.equals("进阶系列")) {
			holder.giftBg.setImageResource(R.drawable.bg_jingjie_gift);
		} else if (series.equals("星空版")) {
			holder.giftBg.setImageResource(R.drawable.bg_star_gift);
		} else if (series.equals("学习版")) {
			holder.giftBg.setImageResource(R.drawable.bg_study_gift);
		} else if (series.equals("幼幼版")) {
			holder.giftBg.setImageResource(R.drawable.bg_child_gift);
		} else if (series.equals("快乐版")) {
			holder.giftBg.setImageResource(R.drawable.bg_happy_gift);
		} else if (series.equals("挑战系列")) {
			holder.giftBg.setImageResource(R.drawable.bg_challege_gift);
		} else if (series.equals("游客") || series.equals("体验专区")) {
			int bgResId = AppContext.getInstance().getPrimaryColor();
			if (bgResId == R.color.colorPrimary || bgResId == 0) {
				holder.giftBg.setImageResource(R.drawable.bg_tourist_gift_blue);
			} else if (bgResId == R.color.yellow) {
				holder.giftBg.setImageResource(R.drawable.bg_tourist_gift_yellow);
			} else if (bgResId == R.color.pink) {
				holder.giftBg.setImageResource(R.drawable.bg_tourist_gift_pink);
			} else if (bgResId == R.color.orange) {
				holder.giftBg.setImageResource(R.drawable.bg_tourist_gift_orange);
			} else if (bgResId == R.color.green) {
				holder.giftBg.setImageResource(R.drawable.bg_tourist_gift_green);
			}
		}

	}

	@Override
	public int getItemCount() {
		return albums.size();
	}

	/**
	 * Finds each card's views once at creation, so binding only updates their content.
	 */
	public class ViewHolder extends RecyclerView.ViewHolder {
		private TextView nameText;
		private TextView dateText;
		/**
		 * 月龄文字信息
		 */
		private TextView babyMonthText;
		private ImageView newBadge;
		private View blockLine;
		private LinearLayout block;
		private RecyclerView mediaList;
		private ImageView giftBg;
		private Button copyrightButton;

		public ViewHolder(View itemView) {
			super(itemView);
			nameText = (TextView) itemView.findViewById(R.id.album_item_name);
			dateText = (TextView) itemView.findViewById(R.id.album_item_date);
			mediaList = (RecyclerView) itemView
					.findViewById(R.id.item_recyclerview);
			blockLine = itemView.findViewById(R.id.block_line);
			block = (LinearLayout) itemView.findViewById(R.id.ll_block);
			giftBg = (ImageView) itemView.findViewById(R.id.gift_bg);
			copyrightButton = (Button) itemView.findViewById(R.id.btn_server_copyright);
			babyMonthText = (TextView) itemView.findViewById(R.id.album_item_baby_month);
			newBadge = (ImageView) itemView.findViewById(R.id.album_item_new);
		}
	}

	/**
	 * Keeps an album index rather than an album object, so it always reads whatever list entry
	 * sits at that index.
	 */
	private class MediaAdapter2 extends
			RecyclerView.Adapter<MediaViewHolder> {
		private int albumIndex;

		@Override
		public MediaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return createMediaHolder(parent, viewType);
		}

		@Override
		public void onBindViewHolder(MediaViewHolder holder, int position) {
			bindMedia(holder, position);
		}

		public MediaAdapter2(int albumIndex) {
			this.albumIndex = albumIndex;
		}

		public MediaViewHolder createMediaHolder(ViewGroup parent, int itemType) {
			return new MediaViewHolder(LayoutInflater.from(parent.getContext())
					.inflate(R.layout.item_x2_imageview, parent, false));
		}

		public void bindMedia(MediaViewHolder holder, int position) {
			// Media are looked up by album index and position on every bind, with no copy kept.
			final Media media = albums.get(albumIndex).getMedias().get(position);
			// Type 0 gets the media icon; any other type value gets the audio icon.
			if (media.getType() == 0) {
				holder.typeIcon.setImageResource(R.drawable.icon_home_little_media);
			} else {
				holder.typeIcon.setImageResource(R.drawable.icon_home_little_audio);
			}
			if (listener != null) {
				// The MediaPub is built when the thumbnail is clicked, from the captured media,
				// the album currently at albumIndex and the current series, so later updateData
				// calls change the album fields and version it reports.
				holder.thumb.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						MediaPub mediaPub = new MediaPub();
						mediaPub.setId(media.getId());
						mediaPub.setName(media.getName());
						mediaPub.setDescription(media.getDescription());
						mediaPub.setDuration(media.getDuration());
						mediaPub.setOriginUrl(media.getDataPath());
						mediaPub.setAlbumId(albums.get(albumIndex).getId());
						mediaPub.setMedPubId(media.getMedPubId());
						mediaPub.setDataPath(media.getDataPath());
						mediaPub.setType(media.getType());
						mediaPub.setPictureUrl(media.getPictureUrl());
						mediaPub.setYearMonth(albums.get(albumIndex).getYearsMonth());
						mediaPub.setCopyright(media.getCopyright());
						mediaPub.setVersion(series);
						listener.onMediaClick(mediaPub);
					}
				});
			}

			// Shows medialoading until the image arrives, then applies the shared rounded-corner
			// transform.
			Glide.with(context).load(media.getPictureUrl())
					.placeholder(R.drawable.medialoading).transform(roundTransform)
					.into(holder.thumb);
			holder.mediaName.setText(media.getName());
			//判断是否需要显示新媒资标签
			if(com.qh.tesla.db.MediaDbManager.getInstance().isNewMedia(media.getMedPubId())) {
				holder.newTag.setVisibility(View.VISIBLE);
			} else {
				holder.newTag.setVisibility(View.GONE);
			}
		}

		@Override
		public int getItemCount() {
			// Returns 0 when the list has shrunk below this index, e.g. after clear, so a stale
			// grid asks for no media.
			if (albumIndex >= albums.size()) {
				return 0;
			}
			return albums.get(albumIndex).getMedias().size();
		}
	}

	private class MediaViewHolder extends RecyclerView.ViewHolder {
		private TextView mediaName;
		private ImageView thumb;
		private ImageView typeIcon;
		private ImageView newTag;

		public MediaViewHolder(View itemView) {
			super(itemView);
			mediaName = (TextView) itemView
					.findViewById(R.id.item_album_media_name);
			thumb = (ImageView) itemView.findViewById(R.id.item_album_media_thumb);
			typeIcon = (ImageView) itemView.findViewById(R.id.item_album_media_type);
			newTag = (ImageView) itemView.findViewById(R.id.item_album_new);

			// Thumbnail size comes from screen width in dp: subtract 90, divide by spanCount, then
			// take 10/16 of that for height using integer division. For a 360 dp screen: (360 -
			// 90) / 3 = 90 dp wide, and 90 / 16 = 5, times 10 gives 50 dp high.
			Configuration cfg = context.getResources().getConfiguration();
			final int height = cfg.screenHeightDp;
			final int width = cfg.screenWidthDp;
			final int dpi = cfg.densityDpi;
			ViewGroup.LayoutParams lp = thumb.getLayoutParams();
			int calcWidth = (width-90) / spanCount;
			lp.width = DeviceUtil.dipToPx(calcWidth);
			lp.height = DeviceUtil.dipToPx(calcWidth / 16 * 10);
			thumb.setLayoutParams(lp);
		}
	}

	public interface CardClickListener {
		/**
		 * 当媒资被点击时
		 * 
		 * @param media
		 */
		void onMediaClick(MediaPub media);

		/**
		 * 当版权按钮点击时
		 * 
		 * @param url
		 */
		void onCopyrightClick(String url);
	}
}
