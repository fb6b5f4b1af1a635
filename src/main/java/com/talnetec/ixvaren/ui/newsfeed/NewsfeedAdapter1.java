/*
 * Binds a list of newsfeed items into five row layouts, picking each row's layout from the item's
 * style and, for style 4, from the parity of its id. The constructor works out every image size
 * from the screen width once. The view holders apply those sizes when a row is inflated. getView
 * reuses holders stored as tags on recycled rows and stores the bound Newsfeed as a second tag,
 * which the shared click listener reads to open WebNewsfeedActivity. The headline row fills a
 * banner through setupHeaderlineView, which remembers the last banner and list it bound so it can
 * skip refilling.
 */
package com.talnetec.ixvaren.ui.newsfeed;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ixvaren.android.utils.DensityUtil;
import cn.ixvaren.android.utils.image.load.LoadImageUtil;
import cn.ixvaren.android.view.banner.FlyBanner;
import cn.ixvaren.android.view.banner.adapter.BaseFlyBannerAdaper;
import cn.ixvaren.config.Config;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.AppConfig;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.adapter.ZYAdapter;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.ui.newsfeed.model.Newsfeed;
import com.talnetec.ixvaren.util.ui.WebNewsfeedActivity;

import java.util.ArrayList;
import java.util.List;

public class NewsfeedAdapter1 extends ZYAdapter {
	/**
	 * 头条
	 */
	private static final int TYPE_HEADERLINE = 0;
	/**
	 * 封面
	 */
	private static final int TYPE_COVER = 1;
	/**
	 * 单缩略图
	 */
	private static final int TYPE_SINGLE_THUMBNAIL = 2;
	
	/**
	 * 多缩略图
	 */
	private static final int TYPE_MUTIPLE_THUMBNAIL_1 = 3;
	
	/**
	 * Second multi-thumbnail style: ViewHolder4 gives it one large image on the left and two
	 * stacked square images on the right.
	 */
	private static final int TYPE_MUTIPLE_THUMBNAIL_2 = 4;
	
	/**
	 * 头条图片的高度
	 */
	private int headerLineImageHeight;
	/**
	 * 头条布局的参数
	 */
	private RelativeLayout.LayoutParams lpHeaderline;
	/**
	 * 封面布局的参数
	 */
	private LinearLayout.LayoutParams lpCover;
	/**
	 * 单缩略图布局的参数
	 */
	private LinearLayout.LayoutParams lpSingleThumbCommon;
	/**
	 * 多缩略图风格一布局的参数
	 */
	private LinearLayout.LayoutParams lpMutipleThumbCommonStyle1;
	/**
	 * Same size as the side images, but with horizontal margins added in the constructor.
	 */
	private LinearLayout.LayoutParams lpMutipleThumbCenterStyle1;
	/**
	 * 多缩略图风格二布局的参数
	 */
	private LinearLayout.LayoutParams lpMutipleThumbStyle2Left;
	/**
	 * Both right-column images are squares of the single-thumbnail size; only the bottom one gets
	 * a top margin, as the gap between them.
	 */
	private LinearLayout.LayoutParams lpMutipleThumbStyle2RightTop;
	private LinearLayout.LayoutParams lpMutipleThumbStyle2RightBottom;
	
	/**
	 * One listener is shared by every non-headline row; it finds its item through the tag set at
	 * the end of getView. The item's own link wins; without one, the detail page URL is built from
	 * the id.
	 */
	private View.OnClickListener convertViewClickLis = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			final Newsfeed newsfeed = (Newsfeed) v.getTag(R.string.convertview_clicklistener_tag);
			Intent i = new Intent(context, WebNewsfeedActivity.class);
			i.putExtra("url", newsfeed.hasLink() ? newsfeed.getLink() : getNewsfeedPageUrl(newsfeed.getId()));
			i.putExtra("newsfeed_id", newsfeed.getId());
			i.putExtra("title", newsfeed.getTitle());
			i.putExtra("newsfeed", newsfeed);
			context.startActivity(i);
		}
	};

	/**
	 * Styles 1 to 3 map to types 0 to 2 by subtracting one, so style 2 gives TYPE_COVER. Style 4
	 * is split by id parity: id 8 gives TYPE_MUTIPLE_THUMBNAIL_1 and id 7 gives
	 * TYPE_MUTIPLE_THUMBNAIL_2.
	 */
	@Override
	public int getItemViewType(int position) {
		Newsfeed n = (Newsfeed) baseModelList.get(position);
		int type = n.getStyle();
		if(type==4){
			if(n.getId()%2==0)
				return TYPE_MUTIPLE_THUMBNAIL_1;
			else
				return TYPE_MUTIPLE_THUMBNAIL_2;
		} else 
			return type - 1;
	}
	
	/**
	 * Must cover every value getItemViewType returns (0 to 4), because the list only hands back
	 * recycled rows of the same type.
	 */
	@Override
	public int getViewTypeCount() {
		return 5;
	}
	
	public NewsfeedAdapter1(List<BaseModel> baseModels, Context context) {
		super(baseModels, context);
		
		// All sizes below are in pixels, derived from this width and dip2px conversions.
		int screenWidth = App.getScreenWidth();
		// Keeps a 750:376 width-to-height ratio with integer division, so a 1080 px screen gives
		// 406080 / 750 = 541. The row adds 94dp below the image for the text and counters.
		headerLineImageHeight = 376 * screenWidth / 750;
		lpHeaderline = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, headerLineImageHeight + DensityUtil.dip2px(context, 94));
		
		// Square thumbnail side: if 31.5dp comes to 94 px on a 1080 px screen, this gives (1080 -
		// 94) / 37 * 10 = 266.48, truncated to 266.
		int newsThumbnailSize = (int) ((screenWidth - DensityUtil.dip2px(context, 31.5f)) / 37f * 10);
		lpSingleThumbCommon = new LinearLayout.LayoutParams(
				newsThumbnailSize, newsThumbnailSize);
		lpSingleThumbCommon.setMargins(DensityUtil.dip2px(context, 33), 0, 0, 0);
		
		// Three equal widths share the space left after 35dp. The height is 19/22 of the width
		// with integer division, so 300 px wide gives 5700 / 22 = 259.
		int mutipleThumbCommonWidth = (screenWidth - DensityUtil.dip2px(context, 35)) / 3;
		int mutipleThumbCommonHeight = mutipleThumbCommonWidth * 19 / 22;
		lpMutipleThumbCommonStyle1 = new LinearLayout.LayoutParams(
				mutipleThumbCommonWidth, mutipleThumbCommonHeight);
		lpMutipleThumbCenterStyle1 = new LinearLayout.LayoutParams(
				mutipleThumbCommonWidth, mutipleThumbCommonHeight);
		// Only the centre image gets margins, which open the gaps on both sides of it.
		int marginCenter = DensityUtil.dip2px(context, 2.5f);
		lpMutipleThumbCenterStyle1.setMargins(marginCenter, 0, marginCenter, 0);
		
		// The left image takes the width left over after one square and 31.5dp. Its height is two
		// squares plus the 1.5dp gap so it lines up with the stacked right column.
		int width1 = screenWidth - newsThumbnailSize - DensityUtil.dip2px(context, 31.5f);
		int height1 = newsThumbnailSize * 2 + DensityUtil.dip2px(context, 1.5f);
		lpMutipleThumbStyle2Left = new LinearLayout.LayoutParams(
				width1, height1);
		lpMutipleThumbStyle2Left.setMargins(0, 0, DensityUtil.dip2px(context, 1.5f), 0);
		lpMutipleThumbStyle2RightTop = new LinearLayout.LayoutParams(
				newsThumbnailSize, newsThumbnailSize);
		lpMutipleThumbStyle2RightBottom = new LinearLayout.LayoutParams(
				newsThumbnailSize, newsThumbnailSize);
		lpMutipleThumbStyle2RightBottom.setMargins(0, DensityUtil.dip2px(context, 1.5f), 0, 0);
		
		// The cover is screen width minus 30dp, with height at 36/69 of that width.
		int singleThumbWidth = screenWidth - DensityUtil.dip2px(context, 30);
		int singleThumbHeight = singleThumbWidth * 36 / 69;
		lpCover = new LinearLayout.LayoutParams(singleThumbWidth, singleThumbHeight);
	}
	
	/**
	 * In each call only the holder for this row's type is set; the other four stay null.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder0 vh0 = null;
		ViewHolder1 vh1 = null;
		ViewHolder2 vh2 = null;
		ViewHolder3 vh3 = null;
		ViewHolder4 vh4 = null;
		
		int type = getItemViewType(position);
		
		// Holders are created only on fresh inflation, and their constructor stores them on the
		// row for later reuse.
		if (convertView == null) {
			switch (type) {
			case TYPE_HEADERLINE:
				v = View.inflate(context, R.layout.item_newsfeed_style_headerline1, null);
				vh0 = new ViewHolder0(v);
				break;
			case TYPE_COVER:
				v = View.inflate(context, R.layout.item_newsfeed_style_cover, null);
				vh1 = new ViewHolder1(v);
				break;
			case TYPE_SINGLE_THUMBNAIL:
				v = View.inflate(context, R.layout.item_newsfeed_style_single_thumb, null);
				vh2 = new ViewHolder2(v);
				break;
			case TYPE_MUTIPLE_THUMBNAIL_1:
				v = View.inflate(context, R.layout.item_newsfeed_style_mutiple_thumb, null);
				vh3 = new ViewHolder3(v);
				break;
			case TYPE_MUTIPLE_THUMBNAIL_2:
				v = View.inflate(context, R.layout.item_newsfeed_style_mutiple_thumb_style2, null);
				vh4 = new ViewHolder4(v);
				break;
			}
		} else {
			switch (type) {
			case TYPE_HEADERLINE:
				// These casts rely on the list returning recycled rows of the same type, which
				// getViewTypeCount guarantees.
				vh0 = (ViewHolder0) v.getTag(R.string.convertview_viewholder_tag);
				break;
			case TYPE_COVER:
				vh1 = (ViewHolder1) v.getTag(R.string.convertview_viewholder_tag);
				break;
			case TYPE_SINGLE_THUMBNAIL:
				vh2 = (ViewHolder2) v.getTag(R.string.convertview_viewholder_tag);
				break;
			case TYPE_MUTIPLE_THUMBNAIL_1:
				vh3 = (ViewHolder3) v.getTag(R.string.convertview_viewholder_tag);
				break;
			case TYPE_MUTIPLE_THUMBNAIL_2:
				vh4 = (ViewHolder4) v.getTag(R.string.convertview_viewholder_tag);
				break;
			}
		}
		
		Newsfeed newsfeed = (Newsfeed) baseModelList.get(position);
		
		switch (type) {
		case TYPE_HEADERLINE:
			// Headline rows clear the row click, so taps reach the banner's own onItemClick
			// instead.
			setupHeaderlineView(vh0.fbHeaderline, newsfeed.getHeaderlineList(), vh0);
			v.setOnClickListener(null);
			break;
		case TYPE_COVER:
			vh1.tvTitle.setText(newsfeed.getTitle());
			// Cover and single-thumbnail rows read the first picture without a check, so these
			// styles expect at least one picture.
			LoadImageUtil.loadImage(context, newsfeed.getPics().get(0), 
					R.drawable.default_attach_image, R.drawable.default_attach_image, vh1.ivCover, false, true);
			vh1.tvCommentCount.setText(context.getString(R.string.newsfeed_comment_count, newsfeed.getCommentCount()));
			vh1.tvViewCount.setText(context.getString(R.string.newsfeed_view_count, newsfeed.getViewCount()));
			vh1.ivNewsfeedUp.setVisibility(newsfeed.IsUp()?View.VISIBLE:View.GONE);
			v.setOnClickListener(convertViewClickLis);
			break;
		case TYPE_SINGLE_THUMBNAIL:
			vh2.tvTitle.setText(newsfeed.getTitle());
			vh2.tvSummary.setText(newsfeed.getSummary());
			LoadImageUtil.loadImage(context, newsfeed.getPics().get(0), 
					R.drawable.default_attach_image, R.drawable.default_attach_image, vh2.ivThumb);
			vh2.tvCommentCount.setText(context.getString(R.string.newsfeed_comment_count, newsfeed.getCommentCount()));
			vh2.tvViewCount.setText(context.getString(R.string.newsfeed_view_count, newsfeed.getViewCount()));
			vh2.ivNewsfeedUp.setVisibility(newsfeed.IsUp()?View.VISIBLE:View.GONE);
			v.setOnClickListener(convertViewClickLis);
			break;
		case TYPE_MUTIPLE_THUMBNAIL_1:
			vh3.tvTitle.setText(newsfeed.getTitle());
			
			// Shows one slot for each picture up to three and hides the rest; with 2 pictures,
			// slots 1 and 2 are visible and slot 3 is GONE. Every slot's visibility is set
			// explicitly because a recycled row may still show slots from its previous item.
			// Pictures beyond the third are ignored.
			if (newsfeed.getPics() != null && newsfeed.getPics().size() > 0) {
				List<String> pics = newsfeed.getPics();
				
				vh3.ivThumb1.setVisibility(View.VISIBLE);
				LoadImageUtil.loadImage(context, pics.get(0), 
						R.drawable.default_attach_image, R.drawable.default_attach_image, vh3.ivThumb1);
				if (1 < pics.size()) {
					vh3.ivThumb2.setVisibility(View.VISIBLE);
					LoadImageUtil.loadImage(context, pics.get(1), 
							R.drawable.default_attach_image, R.drawable.default_attach_image, vh3.ivThumb2);
					
					if (2 < pics.size()) {
						vh3.ivThumb3.setVisibility(View.VISIBLE);
						LoadImageUtil.loadImage(context, pics.get(2), 
								R.drawable.default_attach_image, R.drawable.default_attach_image, vh3.ivThumb3);
					} else
						vh3.ivThumb3.setVisibility(View.GONE);
				} else {
					vh3.ivThumb2.setVisibility(View.GONE);
					vh3.ivThumb3.setVisibility(View.GONE);
				}
			} else {
				vh3.ivThumb1.setVisibility(View.GONE);
				vh3.ivThumb2.setVisibility(View.GONE);
				vh3.ivThumb3.setVisibility(View.GONE);
			}
			
			vh3.tvCommentCount.setText(context.getString(R.string.newsfeed_comment_count, newsfeed.getCommentCount()));
			vh3.tvViewCount.setText(context.getString(R.string.newsfeed_view_count, newsfeed.getViewCount()));
			vh3.ivNewsfeedUp.setVisibility(newsfeed.IsUp()?View.VISIBLE:View.GONE);
			v.setOnClickListener(convertViewClickLis);
			break;
		case TYPE_MUTIPLE_THUMBNAIL_2:
			vh4.tvTitle.setText(newsfeed.getTitle());
			
			// Same filling rule as style one, applied to the left, right-top and right-bottom
			// slots.
			if (newsfeed.getPics() != null && newsfeed.getPics().size() > 0) {
				List<String> pics = newsfeed.getPics();
				
				vh4.ivThumb1.setVisibility(View.VISIBLE);
				LoadImageUtil.loadImage(context, pics.get(0), 
						R.drawable.default_attach_image, R.drawable.default_attach_image, vh4.ivThumb1);
				if (1 < pics.size()) {
					vh4.ivThumb2.setVisibility(View.VISIBLE);
					LoadImageUtil.loadImage(context, pics.get(1), 
							R.drawable.default_attach_image, R.drawable.default_attach_image, vh4.ivThumb2);
					
					if (2 < pics.size()) {
						vh4.ivThumb3.setVisibility(View.VISIBLE);
						LoadImageUtil.loadImage(context, pics.get(2), 
								R.drawable.default_attach_image, R.drawable.default_attach_image, vh4.ivThumb3);
					} else
						vh4.ivThumb3.setVisibility(View.GONE);
				} else {
					vh4.ivThumb2.setVisibility(View.GONE);
					vh4.ivThumb3.setVisibility(View.GONE);
				}
			} else {
				vh4.ivThumb1.setVisibility(View.GONE);
				vh4.ivThumb2.setVisibility(View.GONE);
				vh4.ivThumb3.setVisibility(View.GONE);
			}
			
			vh4.tvCommentCount.setText(context.getString(R.string.newsfeed_comment_count, newsfeed.getCommentCount()));
			vh4.tvViewCount.setText(context.getString(R.string.newsfeed_view_count, newsfeed.getViewCount()));
			vh4.ivNewsfeedUp.setVisibility(newsfeed.IsUp()?View.VISIBLE:View.GONE);
			v.setOnClickListener(convertViewClickLis);
			break;
		}
		// Set for every type, after the click listener, so the listener always reads the item
		// currently bound to this row.
		v.setTag(R.string.convertview_clicklistener_tag, newsfeed);
		return v;
	}
	
	/**
	 * Looks up the counter views found in every layout and stores itself under the holder tag that
	 * getView's recycled-row branch reads back.
	 */
	private class BaseViewHolder {
		protected TextView tvCommentCount;
		protected TextView tvViewCount;
		protected ImageView ivNewsfeedUp;
		
		public BaseViewHolder(View v) {
			tvCommentCount = (TextView) v.findViewById(R.id.tv_comment_count);
			tvViewCount = (TextView) v.findViewById(R.id.tv_view_count);
			ivNewsfeedUp = (ImageView) v.findViewById(R.id.iv_newsfeed_up);
			v.setTag(R.string.convertview_viewholder_tag, this);
		}
	}
	
	/**
	 * The banner is sized once at inflation from the precomputed headline params.
	 */
	private class ViewHolder0 extends BaseViewHolder {
		FlyBanner fbHeaderline;
		public ViewHolder0(View v) {
			super(v);
			fbHeaderline = (FlyBanner) v.findViewById(R.id.fb_headerline);
			fbHeaderline.setLayoutParams(lpHeaderline);
		}
	}
	
	private class ViewHolder1 extends BaseViewHolder { 
		TextView tvTitle;
		ImageView ivCover;
		
		public ViewHolder1(View v) {
			super(v);
			tvTitle = (TextView) v.findViewById(R.id.tv_title);
			ivCover = (ImageView) v.findViewById(R.id.iv_cover);
			ivCover.setLayoutParams(lpCover);
		}
	}
	
	private class ViewHolder2 extends BaseViewHolder {
		TextView tvTitle;
		TextView tvSummary;
		ImageView ivThumb;
		
		public ViewHolder2(View v) {
			super(v);
			tvTitle = (TextView) v.findViewById(R.id.tv_title);
			tvSummary = (TextView) v.findViewById(R.id.tv_summary);
			ivThumb = (ImageView) v.findViewById(R.id.iv_thumb);
			ivThumb.setLayoutParams(lpSingleThumbCommon);
		}
	}
	
	private class ViewHolder3 extends BaseViewHolder {
		TextView tvTitle;
		ImageView ivThumb1, ivThumb2, ivThumb3;
		
		/**
		 * The two side images share the plain params, and the centre one uses the margined params.
		 */
		public ViewHolder3(View v) {
			super(v);
			tvTitle = (TextView) v.findViewById(R.id.tv_title);
			ivThumb1 = (ImageView) v.findViewById(R.id.iv_thumb_1);
			ivThumb1.setLayoutParams(lpMutipleThumbCommonStyle1);
			ivThumb2 = (ImageView) v.findViewById(R.id.iv_thumb_2);
			ivThumb2.setLayoutParams(lpMutipleThumbCenterStyle1);
			ivThumb3 = (ImageView) v.findViewById(R.id.iv_thumb_3);
			ivThumb3.setLayoutParams(lpMutipleThumbCommonStyle1);
		}
	}
	
	private class ViewHolder4 extends BaseViewHolder {
		TextView tvTitle;
		ImageView ivThumb1, ivThumb2, ivThumb3;
		
		/**
		 * Wires the three image slots to the left, right-top and right-bottom params that form the
		 * second layout.
		 */
		public ViewHolder4(View v) {
			super(v);
			tvTitle = (TextView) v.findViewById(R.id.tv_title);
			ivThumb1 = (ImageView) v.findViewById(R.id.iv_thumb_1);
			ivThumb1.setLayoutParams(lpMutipleThumbStyle2Left);
			ivThumb2 = (ImageView) v.findViewById(R.id.iv_thumb_2);
			ivThumb2.setLayoutParams(lpMutipleThumbStyle2RightTop);
			ivThumb3 = (ImageView) v.findViewById(R.id.iv_thumb_3);
			ivThumb3.setLayoutParams(lpMutipleThumbStyle2RightBottom);
		}
	}
	
	/**
	 * Concatenates the base URL, the id, the current user's code and the tenant sign, so id 42
	 * gives base + "42/userCode/" + code + "/tenant/" + sign. It reads the current user each time
	 * it is called.
	 */
	private String getNewsfeedPageUrl(long newsfeedId) {
		return AppConfig.NEWSFEED_DETAIL_PAGE_URL + 
				newsfeedId + "/userCode/" + 
				App.getCurrentUser().getCode() + "/tenant/" + AppConfig.NEWSFEED_UNIQUE_SIGN;
	}	
	
	/**
	 * The banner is filled again only when the bound banner or the headline list changes; later
	 * binds of the same banner with the same list keep it as is.
	 */
	boolean headelineHasInit = false;
	/**
	 * Shared by every headline row this adapter binds, not kept per holder.
	 */
	private FlyBanner headlineBoundBanner;
	private List<Newsfeed> headlineBoundList;
	/**
	 * Banner and list are compared by reference, so a new list instance with the same items still
	 * causes a rebuild. Each banner entry uses the item's first picture and its title. Unlike the
	 * row listener, banner clicks always open the built detail URL and never the item's own link.
	 */
	private void setupHeaderlineView(FlyBanner headerlineFlyBanner, 
			final List<Newsfeed> headerlineList, final ViewHolder0 vh) {
		if(headelineHasInit && headerlineFlyBanner == headlineBoundBanner && headerlineList == headlineBoundList)
			return ;
		List<BaseFlyBannerAdaper.ImageInfo> imageList = new ArrayList<BaseFlyBannerAdaper.ImageInfo>();
		for (int i = 0; i < headerlineList.size(); i++) {
			Newsfeed newsfeed = headerlineList.get(i);
			imageList.add(new BaseFlyBannerAdaper.ImageInfo(newsfeed.getPics().get(0), newsfeed.getTitle(), newsfeed));
		}
		
		if (imageList.size() != 0) {
			headerlineFlyBanner.setup(new BaseFlyBannerAdaper(context, imageList) {
				
				// One params object per banner adapter, reused by every page view it generates;
				// its height matches the headline image height.
				private LinearLayout.LayoutParams imageLp = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, headerLineImageHeight);
				
				@Override
				protected void onItemClick(int position) {
					Newsfeed newsfeed = headerlineList.get(position);
					
					Intent i = new Intent(context, WebNewsfeedActivity.class);
					i.putExtra("url", getNewsfeedPageUrl(newsfeed.getId()));
					i.putExtra("newsfeed_id", newsfeed.getId());
					i.putExtra("title", newsfeed.getTitle());
					i.putExtra("newsfeed", newsfeed);
					context.startActivity(i);
				}
				
				@Override
				protected View genItemView(int position) {
					// The image may be a String URL or an Integer drawable id, which is turned
					// into a prefixed string for the loader. Any other type loads nothing.
					BaseFlyBannerAdaper.ImageInfo ii = imageInfoList.get(position);
					View v = View.inflate(context, R.layout.newsfeed_header_line_item_view, null);
					ImageView iv = (ImageView) v.findViewById(R.id.iv_hederline);
					iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
					iv.setLayoutParams(imageLp);
					Object image = ii.getImage();
					if (image instanceof String) {
						LoadImageUtil.loadImage(Config.getInstance().getContext(), (String) image, 
								R.drawable.default_attach_image, R.drawable.default_attach_image, iv, false, true);
					} else if (image instanceof Integer) {
						LoadImageUtil.loadImage(Config.getInstance().getContext(), LoadImageUtil.PREFIX_DRAWABLE + image.toString(), 
								R.drawable.default_attach_image, R.drawable.default_attach_image, iv, false, true);
					}
					TextView tvTitle = (TextView) v.findViewById(R.id.tv_title);
					tvTitle.setText(ii.getTitle());
					return v;
				}
			});
		}
		
		// Set even when the list is empty, so paging always updates this row's counters to match
		// the page shown.
		headerlineFlyBanner.setOnPageSelectedListener(new FlyBanner.OnPageSelectedListener() {
			@Override
			public void onPageSelected(int position) {
				Newsfeed n = headerlineList.get(position);
				vh.tvCommentCount.setText(context.getString(R.string.newsfeed_comment_count, n.getCommentCount()));
				vh.tvViewCount.setText(context.getString(R.string.newsfeed_view_count, n.getViewCount()));
				vh.ivNewsfeedUp.setVisibility(n.IsUp() ? View.VISIBLE : View.GONE);
			}
		});
		
		// Fills the counters from the first item so the row is correct before any page change
		// happens.
		if (!headerlineList.isEmpty()) {
			Newsfeed firstNewsfeed = headerlineList.get(0);
			vh.tvCommentCount.setText(context.getString(R.string.newsfeed_comment_count, firstNewsfeed.getCommentCount()));
			vh.tvViewCount.setText(context.getString(R.string.newsfeed_view_count, firstNewsfeed.getViewCount()));
			vh.ivNewsfeedUp.setVisibility(firstNewsfeed.IsUp() ? View.VISIBLE : View.GONE);
		}
		// Recorded only after a complete setup, so the early return at the top fires on the next
		// bind of the same banner with the same list.
		headelineHasInit = true;
		headlineBoundBanner = headerlineFlyBanner;
		headlineBoundList = headerlineList;
	}
	
}
