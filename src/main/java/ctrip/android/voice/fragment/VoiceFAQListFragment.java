/*
 * Shows a floating help panel that lists one example-query row per voice business type, and each
 * row can open to show three more examples. onCreateView inflates the panel, gives the list an
 * adapter and plays a grow animation chosen by home mode. Tapping the title image plays the shrink
 * animation and removes the fragment by TAG when it ends. The adapter rebuilds its row data from
 * buildFaqData on every call and binds each row's click through bindItemClick. At most one row is
 * open at a time, tracked by isShowChildItem, selectedPosition and currentHolder, which getView
 * and the click handler both read and write.
 */
package ctrip.android.voice.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import ctrip.base.component.CtripServiceFragment;
import ctrip.android.basebusiness.fragment.CtripFragmentExchangeController;
import ctrip.android.voice.R;
import ctrip.android.voice.VoiceBusinessTypeEnum;
import ctrip.base.logical.component.widget.CtripInfoBar;
import ctrip.business.util.DeviceInfoUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 
 * FAQ data show fragment
 */
public class VoiceFAQListFragment extends CtripServiceFragment {

	/**
	 * Tag passed to removeFragment when the shrink animation ends, so the fragment manager can
	 * find this fragment and remove it.
	 */
	public static final String TAG = "VoiceFAQListFragment";
	/**
	 * Panel that both the grow and the shrink animations run on.
	 */
	private LinearLayout supernatantLayout;
	private ImageView titleImage;
	private ListView faqList;
	/**
	 * Label strings reloaded from resources on every buildFaqData call; the cases read indexes 0
	 * through 10.
	 */
	private String[] faqLabels;
	/**
	 * True while one row shows its three child examples; it is public, so other code can read or
	 * change it, and getView combines it with selectedPosition to redraw open state.
	 */
	public boolean isShowChildItem = false;
	/**
	 * Holder of the row that was opened last, so a tap on another row can close it first; null
	 * until the first row is opened.
	 */
	private ViewHolder currentHolder;
	/**
	 * Position of the last tapped row, or -1 before any tap; it counts as the open row only while
	 * isShowChildItem is true.
	 */
	private int selectedPosition = -1;
	private LinearLayout textLayout;
	/**
	 * Chooses between the home and non-home animation resources for both growing and shrinking; it
	 * stays false unless the boolean constructor passes true.
	 */
	private boolean isHomeMode = false;

	/**
	 * The no-argument form leaves isHomeMode false, so the non-home animations play.
	 */
	public VoiceFAQListFragment() {
		super();
	}

	public VoiceFAQListFragment(boolean isFromHome) {
		super();
		isHomeMode = isFromHome;
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent, so the root's layout params are not applied here, and the
		// returned view is attached by the fragment machinery.
		View view = inflater.inflate(R.layout.voice_faq_layout, null);
		supernatantLayout = (LinearLayout) view.findViewById(R.id.voice_faq_supernatant_layout);
		// Setting a click listener makes the root clickable, so taps on empty panel space are
		// consumed here instead of reaching views below the panel.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					// do nothing 
			}
		});
		titleImage = (ImageView) view.findViewById(R.id.faq_title_xx);
		textLayout = (LinearLayout) view.findViewById(R.id.voice_faq_text_layout);
		faqList = (ListView) view.findViewById(R.id.voice_faq_list);
		// The adapter takes the activity's inflater, so onCreateView must run while the fragment
		// is attached.
		FaqAdapter adapter = new FaqAdapter(getActivity());
		faqList.setAdapter(adapter);
		
		// Tapping the title image closes the panel through the shrink animation instead of
		// removing it at once.
		titleImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startXXAnimation();
			}
		});
		Animation anim = null;
		// Home mode picks a different grow animation; both branches assign anim, so the calls
		// after this never see null.
		if (!isHomeMode) {
			anim = AnimationUtils.loadAnimation(getActivity(), R.anim.voice_anim_voice_faq_big_scale);
		} else {
			anim = AnimationUtils.loadAnimation(getActivity(), R.anim.voice_anim_home_voice_faq_big_scale);
		}
		
		// Without fill-after, the panel returns to its layout state when the animation ends
		// instead of keeping the last frame.
		anim.setFillAfter(false);
		supernatantLayout.startAnimation(anim);
		return view;
	}
	
	public void onResume() {
		super.onResume();
	}

	/**
	 * Caches one row's views so a recycled row skips the findViewById lookups; it is stored as the
	 * row view's tag.
	 */
	class ViewHolder {
		public CtripInfoBar infoBar;
		public LinearLayout childLayout;
		public TextView child1Text;
		public TextView child2Text;
		public TextView child3Text;
	}

	/**
	 * Adapter whose rows come from buildFaqData, indexed by list position; getItem returns no
	 * object, and the item id is the position itself.
	 */
	private class FaqAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public FaqAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		
		public int getCount() {
			// Rebuilds the whole list just to count it, so the count equals the number of
			// VoiceBusinessTypeEnum constants.
			return buildFaqData().size();
		}

		
		public Object getItem(int position) {
			return null;
		}

		
		public long getItemId(int position) {
			return position;
		}

		
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			
			// A null convertView means there is no view to reuse: inflate a row, set up its info
			// bar once and keep the holder in the view's tag; otherwise reuse the holder stored
			// earlier.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.voice_faq_business_layout, null);
				holder = new ViewHolder();

				holder.infoBar = (CtripInfoBar) convertView.findViewById(R.id.voice_faq_businessBar);
				// Arrow type 1 marks a closed row and 2 an open one, the same two values that
				// getView and bindItemClick switch between.
				holder.infoBar.setArrowType(1);
				holder.infoBar.setValueSingleLine(true);

				holder.infoBar.setWeight(1.0f, 1.0f);
				holder.infoBar.setValueGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
				// Every row gets the same label width, derived from 109 and the display metrics,
				// so the labels line up in one column.
				holder.infoBar.setLabelWidth(DeviceInfoUtil.getPixelFromDip(getResources().getDisplayMetrics(), 109));

				holder.childLayout = (LinearLayout) convertView.findViewById(R.id.voice_faq_text_layout);
				holder.child1Text = (TextView) convertView.findViewById(R.id.voice_faq1_text);
				holder.child2Text = (TextView) convertView.findViewById(R.id.voice_faq2_text);
				holder.child3Text = (TextView) convertView.findViewById(R.id.voice_faq3_text);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// A recycled row view shows the expansion of the position it now stands for.
			boolean expanded = isShowChildItem && position == selectedPosition;
			holder.infoBar.setArrowType(expanded ? 2 : 1);
			holder.childLayout.setVisibility(expanded ? View.VISIBLE : View.GONE);
			if (expanded) {
				currentHolder = holder;
			}
			// The keys must match the ones written in buildFaqData. A missing key gives null, and
			// toString() then throws, so every row map needs all six keys.
			holder.infoBar.setLabelText(buildFaqData().get(position).get("ItemLabel").toString());
			holder.infoBar.setValueText(buildFaqData().get(position).get("ItemValue").toString());
			holder.child1Text.setText(buildFaqData().get(position).get("child1Value").toString());
			holder.child2Text.setText(buildFaqData().get(position).get("child2Value").toString());
			holder.child3Text.setText(buildFaqData().get(position).get("child3Value").toString());

			// The icon follows the row's businessType string; a type with no branch here leaves
			// whatever icon the recycled row showed last.
			if ("Flight".equals(buildFaqData().get(position).get("businessType").toString())) {
				holder.infoBar.setIconDrawable(getResources().getDrawable(R.drawable.voice_ico_voice_help_flight));
			} else if ("Hotel".equals(buildFaqData().get(position).get("businessType").toString())) {
				holder.infoBar.setIconDrawable(getResources().getDrawable(R.drawable.voice_ico_voice_help_hotel));
			} else if ("Train".equals(buildFaqData().get(position).get("businessType").toString())) {
				holder.infoBar.setIconDrawable(getResources().getDrawable(R.drawable.voice_ico_voice_help_train));
			} else if ("TravelAround".equals(buildFaqData().get(position).get("businessType").toString())) {
				holder.infoBar.setIconDrawable(getResources().getDrawable(R.drawable.voice_ico_voice_help_neartour));
			} else if ("TravelFree".equals(buildFaqData().get(position).get("businessType").toString())) {
				holder.infoBar.setIconDrawable(getResources().getDrawable(R.drawable.voice_ico_voice_help_visit));
			} else if ("TravelGroup".equals(buildFaqData().get(position).get("businessType").toString())) {
				holder.infoBar.setIconDrawable(getResources().getDrawable(R.drawable.voice_ico_voice_help_people));
			} else if ("Ticket".equals(buildFaqData().get(position).get("businessType").toString())) {
				holder.infoBar.setIconDrawable(getResources().getDrawable(R.drawable.voice_ico_voice_help_tickets));
			} else if ("Destination".equals(buildFaqData().get(position).get("businessType").toString())) {
				holder.infoBar.setIconDrawable(getResources().getDrawable(R.drawable.voice_ico_voice_help_destination));
			} else if ("MyCtrip".equals(buildFaqData().get(position).get("businessType").toString())) {
				holder.infoBar.setIconDrawable(getResources().getDrawable(R.drawable.voice_ico_voice_help_order));
			} else if ("Local".equals(buildFaqData().get(position).get("businessType").toString())) {
				holder.infoBar.setIconDrawable(getResources().getDrawable(R.drawable.voice_ico_voice_help_local));
			} else if ("Groupon".equals(buildFaqData().get(position).get("businessType").toString())) {
				holder.infoBar.setIconDrawable(getResources().getDrawable(R.drawable.voice_ico_voice_help_groupon));
			}

			// The listener is rebound on every call so it captures this position and holder, not
			// those of the row the view showed before.
			bindItemClick(holder.infoBar, holder, position);
			return convertView;
		}

	}

	/**
	 *  item click method
	 * @param convertChildView
	 * @param holder
	 * @param position
	 */
	private void bindItemClick(View convertChildView, final ViewHolder holder, final int position) {
		// Toggles the tapped row, keeping at most one row open. Example: row 7 is open and row 2
		// is tapped, so currentHolder (row 7) closes, row 2 opens, selectedPosition becomes 2 and
		// currentHolder becomes row 2's holder. Tapping row 2 again closes it and leaves
		// isShowChildItem false.
		convertChildView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (isShowChildItem) {
					// close show children
					if (position == selectedPosition) {
						holder.infoBar.setArrowType(1);
						holder.childLayout.setVisibility(View.GONE);
						isShowChildItem = false;
					} else {
						// if shown and shows others then close show others.
						if (null != currentHolder) {
							currentHolder.infoBar.setArrowType(1);
							currentHolder.childLayout.setVisibility(View.GONE);
							isShowChildItem = false;
						}
						// show children
						holder.infoBar.setArrowType(2);
						holder.childLayout.setVisibility(View.VISIBLE);
						isShowChildItem = true;
					}
				} else {

					// do not show children, show children ...
					holder.infoBar.setArrowType(2);
					holder.childLayout.setVisibility(View.VISIBLE);
					isShowChildItem = true;
				}
				// Recorded on every tap, including one that closes a row, so selectedPosition
				// keeps the last row touched even when no row is open.
				selectedPosition = position;
				currentHolder = holder;
				// scroll the list down for items near the end.
				if (position > 4) {
					// For positions 5 and above, the list jumps so the tapped row sits at the top
					// and its opened children can show; rows 0 to 4 are left in place.
					faqList.setSelection(position);
				}
			}
		});
	}

	/**
	 * build data
	 * @return
	 */
	private ArrayList<HashMap<String, Object>> buildFaqData() {
		// Builds one map per enum constant in declaration order, so the row order is the enum
		// order.
		ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> map = null;
		// The string array needs at least eleven entries, because the cases below read indexes 0
		// through 10.
		faqLabels = getResources().getStringArray(R.array.voice_faq_lebel);
		for (VoiceBusinessTypeEnum type : VoiceBusinessTypeEnum.values()) {
			map = new HashMap<String, Object>();
			// Each case sets businessType, which getView matches to pick an icon, along with the
			// label, a sample value and three child examples.
			switch (type) {
			case Flight:
				map.put("businessType", "Flight");
				map.put("ItemLabel", faqLabels[0]);
				map.put("ItemValue", "\u5982:\u4e0a\u6d77\u5230\u5317\u4eac\u7684\u822a\u73ed");
				map.put("child1Value", "\u660e\u5929\u5230\u4e09\u4e9a\u7684\u822a\u73ed");
				map.put("child2Value", "\u4e0b\u5468\u4e09\u665a\u4e0a\u96c5\u52a0\u8fbe\u98de\u5e7f\u5dde");
				map.put("child3Value", "\u4e0a\u6d77\u5230\u4e1c\u4eac\u7684\u6765\u56de\u673a\u7968");
				break;
			case Hotel:
				map.put("businessType", "Hotel");
				map.put("ItemLabel", faqLabels[1]);
				map.put("ItemValue", "\u5982:\u6211\u9644\u8fd1\u7684\u6c49\u5ead\u9152\u5e97");
				map.put("child1Value", "\u660e\u665a\u5165\u4f4f\u5929\u5b89\u95e8\u9644\u8fd1\u7684\u9152\u5e97");
				map.put("child2Value", "\u79bb\u8679\u6865\u673a\u573a\u6700\u8fd1\u7684\u9152\u5e97");
				map.put("child3Value", "\u4e0a\u6d77\u7684\u9152\u5e97");
				break;
			case Train:
				map.put("businessType", "Train");
				map.put("ItemLabel", faqLabels[2]);
				map.put("ItemValue", "\u5982:\u4e0a\u6d77\u5230\u5317\u4eac\u7684\u706b\u8f66");
				map.put("child1Value", "10\u67081\u53f7\u6210\u90fd\u5230\u5317\u4eac\u7684\u9ad8\u94c1");
				map.put("child2Value", "\u4e0b\u5468\u4e09\u665a\u4e0a\u5230\u6d1b\u9633\u7684\u8f6f\u5367");
				map.put("child3Value", "\u4e0a\u6d77\u8679\u6865\u51fa\u53d1\u5230\u5317\u4eac\u5357\u7684\u5217\u8f66");
				break;
			case TravelAround:
				map.put("businessType", "TravelAround");
				map.put("ItemLabel", faqLabels[3]);
				map.put("ItemValue", "\u5982:\u4e0a\u6d77\u5468\u8fb9\u6e38");
				map.put("child1Value", "\u5468\u672b\u53ef\u4ee5\u53bb\u5468\u8fb9\u54ea\u91cc\u73a9");
				map.put("child2Value", "\u9644\u8fd1\u6709\u6ca1\u6709\u77ed\u9014\u6e38");
				map.put("child3Value", "\u82cf\u5dde\u4e00\u65e5\u6e38");
				break;
			case TravelFree:
				map.put("businessType", "TravelFree");
				map.put("ItemLabel", faqLabels[4]);
				map.put("ItemValue", "\u5982:\u4e0a\u6d77\u53bb\u5317\u4eac\u7684\u81ea\u7531\u884c");
				map.put("child1Value", "\u53bb\u4e91\u5357\u81ea\u7531\u884c");
				map.put("child2Value", "\u6210\u90fd\u7684\u81ea\u7531\u884c\u5957\u9910");
				map.put("child3Value", "\u53bb\u5317\u4eac\u7684\u81ea\u52a9\u6e38");
				break;
			case TravelGroup:
				map.put("businessType", "TravelGroup");
				map.put("ItemLabel", faqLabels[5]);
				map.put("ItemValue", "\u5982:\u4e0a\u6d77\u53bb\u4e09\u4e9a\u7684\u8ddf\u56e2\u6e38");
				map.put("child1Value", "\u5fb7\u56fd\u8ddf\u56e2\u6e38");
				map.put("child2Value", "\u53bb\u8fea\u62dc\u5ea6\u5047");
				map.put("child3Value", "\u4e0a\u6d77\u53bb\u5317\u4eac\u56e2\u961f\u4e94\u65e5\u6e38");
				break;
			case Ticket:
				map.put("businessType", "Ticket");
				map.put("ItemLabel", faqLabels[6]);
				map.put("ItemValue", "\u5982:\u4e09\u4e9a\u7684\u95e8\u7968");
				map.put("child1Value", "\u4e0a\u6d77\u4e1c\u65b9\u660e\u73e0\u89c2\u5149\u5238");
				map.put("child2Value", "\u897f\u5b89\u949f\u697c\u666f\u533a\u7968\u4ef7");
				map.put("child3Value", "\u9999\u6e2f\u8fea\u58eb\u5c3c\u4e50\u56ed\u5957\u7968");
				break;
			case Destination:
				map.put("businessType", "Destination");
				map.put("ItemLabel", faqLabels[7]);
				map.put("ItemValue", "\u5982:\u4e0a\u6d77\u7f8e\u98df");
				map.put("child1Value", "\u4ec0\u4e48\u65f6\u5019\u53bb\u9a6c\u5c14\u4ee3\u592b\u5408\u9002");
				map.put("child2Value", "\u4e0a\u6d77\u65c5\u6e38\u653b\u7565");
				map.put("child3Value", "\u4e0a\u6d77\u8d2d\u7269");

				break;
			case MyCtrip:
				map.put("businessType", "MyCtrip");
				map.put("ItemLabel", faqLabels[8]);
				map.put("ItemValue", "\u5982:\u672a\u51fa\u884c\u8ba2\u5355");
				map.put("child1Value", "\u5f85\u652f\u4ed8\u8ba2\u5355");
				map.put("child2Value", "\u6211\u7684\u9152\u5e97\u8ba2\u5355");
				map.put("child3Value", "\u5f85\u70b9\u8bc4\u8ba2\u5355");
				break;
			case Local:
				map.put("businessType", "Local");
				map.put("ItemLabel", faqLabels[9]);
				map.put("ItemValue", "\u5982:\u8eab\u8fb9\u7f8e\u98df");
				map.put("child1Value", "\u9644\u8fd1\u6709\u4ec0\u4e48\u597d\u73a9\u7684");
				map.put("child2Value", "\u9644\u8fd1\u8d2d\u7269\u5546\u573a");
				map.put("child3Value", "\u9644\u8fd1\u5a31\u4e50\u4f11\u95f2");
				break;
			case Groupon:
				map.put("businessType", "Groupon");
				map.put("ItemLabel", faqLabels[10]);
				map.put("ItemValue", "\u5982:\u56e2\u8d2d\u9152\u5e97");
				map.put("child1Value", "\u5e7f\u5dde\u56e2\u8d2d");
				map.put("child2Value", "\u4e0a\u6d77\u4eba\u6c11\u5e7f\u573a\u56e2\u8d2d\u9152\u5e97");
				map.put("child3Value", "\u5982\u5bb6\u56e2\u8d2d");
				break;
			default:
				break;
			}
			data.add(map);
		}
		return data;
	}

	/**
	 * hide FAQ fragment
	 */
	public void startXXAnimation() {
		// Makes the same mode choice as onCreateView, but loads the shrink animation.
		Animation anim = null;
		if (!isHomeMode) {
			anim = AnimationUtils.loadAnimation(getActivity(), R.anim.voice_anim_voice_faq_small_scale);
		} else {
			anim = AnimationUtils.loadAnimation(getActivity(), R.anim.voice_anim_home_voice_faq_small_scale);
		}
		anim.setFillAfter(false);
		supernatantLayout.startAnimation(anim);
		// The listener is set after startAnimation; the animation only begins on the next draw, so
		// onAnimationEnd still reaches this listener.
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Removing the fragment only after the shrink finishes lets the whole animation
				// play before the panel goes.
				CtripFragmentExchangeController.removeFragment(getFragmentManager(), TAG);
			}
		});
	}
}
