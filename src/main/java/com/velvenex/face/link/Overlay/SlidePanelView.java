/*
 * Shows icon panels in an overlay in one of two modes: a swipeable ViewPager over the visible
 * panels of a smart group loaded by reference (setPieView), or a single widget-group panel taken
 * from a supplied SmartGroup (setWidgetGroupView). Local broadcasts with the "SlideAppView" action
 * drive it, from the constructor until onReset. Each message picks an update that runs over
 * panelList and subPanels and then calls notifyDataSetChanged, which rebuilds visiblePanels and
 * makes the pager recreate its pages. Icon and sub-panel changes are written back through
 * updateItemPageSet. setPieView or setupWidgetGroup must run before messages that touch
 * panelsLayout, pager or pagerAdapter arrive.
 */
package com.velvenex.face.link.Overlay;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.velvenex.face.link.model.IconList;
import com.velvenex.face.link.model.SlideViewService;
import com.velvenex.face.link.model.SmartGroup;
import com.velvenex.face.smartwearapp.FaceUtils;
import com.velvenex.face.smartwearapp.MyApp;
import com.velvenex.face.smartwearapp.R;
import com.velvenex.face.smartwearapp.WatchActivity;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ViewConstructor") public class SlidePanelView extends BasePanelView {
	private String slideSide;
	private boolean swipeEnabled;
	private boolean reversed;
	/**
	 * Static, so every instance shares it; only the page change listener set in setPieView writes
	 * it.
	 */
	private static int currentPage;

	Context context;
	Context appContext = SlideViewService.appContext;
	String currentRef;
	private List<IconList> panelList, visiblePanels, subPanels;
	ImageView backgroundImage;
	RelativeLayout panelsLayout, subPanelLayout;
	IconList subPanel;
	/**
	 * Static count of all loaded panels, hidden ones included, while the pager shows only
	 * visiblePanels.
	 */
	static int panelCount;
	/**
	 * Set from itemPageSet in setPieView and shared by every instance.
	 */
	public static Boolean isSinglePanel;
	SmartGroup itemPageSet;
	/**
	 * Null until setPieView, setItemPageSet or setWidgetGroupView assigns it; the checks near the
	 * top of the receiver treat null as a regular panel view.
	 */
	Boolean isWidgetGroup;

	Boolean isReady = false;

	/**
	 * Maps pager positions to the views the adapter created; instantiateItem adds entries and
	 * destroyItem removes them.
	 */
	SparseArray<View> pageViews;
	ViewPager pager;
	PagerAdapter pagerAdapter;


	private String logTag = "SlideAppView";
	/**
	 * Holds the id of the last message that went through the id-based dispatch below.
	 */
	String lastIntentId = "";
	public Boolean isVisible = false;
	/**
	 * Ref of the sub panel now shown, or "" when none is shown; updatePage reads it to reopen that
	 * sub panel after a reload.
	 */
	String subPanelRef = "";
	/**
	 * Becomes true only at the end of setupWidgetGroup; widget-group views ignore most update
	 * messages until then.
	 */
	public Boolean groupLoaded = false;
	/**
	 * Dispatches on the "Message" extra. Most branches change IconList state and then call
	 * notifyDataSetChanged so the pager rebuilds its pages.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String message = intent.getStringExtra("Message");
			FaceUtils.log(context, logTag, "SlideAppView message",message);
			FaceUtils.log(context, logTag, "SlideAppView ref",itemPageSet.getRef());
			// The open test below is a separate if, so a "close" message also reaches the else
			// branch, where its id is read and recorded.
			if (message.equals("close")){
				panelsLayout.setVisibility(View.GONE);
				FaceUtils.putBoolean(context, "panelvisible", false);
			}
			if (message.equals("open")){
				panelsLayout.setVisibility(View.VISIBLE);
				FaceUtils.putBoolean(context, "panelvisible", true);
				// Badges refresh on open only when the "updatebadges" flag is set; refreshBadges
				// clears that flag afterwards.
				if (FaceUtils.getBoolean(context,"updatebadges", false)) {
					refreshBadges();
				}
			} else {
				String messageId = intent.getStringExtra("id");

				if (!messageId.equals("intentId")) {
					// Sub-panel, folder and clock messages only apply to regular panel views,
					// because setupWidgetGroup gives widget groups an empty sub panel list.
					if (isWidgetGroup == null || !isWidgetGroup) {

						if (message.equals("updatesubpanel")) {
							String ref = intent.getStringExtra("subpanelref");
							updateIcon(ref);
							setSubPanel(ref);

						} else if (message.equals("closeSubPanel")) {
							closeSubPanel();

						} else if (message.equals("opensupbanel")) {
							String ref = intent.getStringExtra("subpanelref");
							openSubPanel(ref);

						} else if (message.equals("removeSubPanel")) {
							String ref = intent.getStringExtra("subpanelref");
							removeSubPanel(ref);

						} else if (message.equals("updateFolderIcon")) {
							String file = intent.getStringExtra("file");
							for (IconList panel : panelList) {
								panel.updateFolderIcon(context, file);
							}
							pagerAdapter.notifyDataSetChanged();
						} else if (message.equals("updateDigitalClock")) {

							for (IconList panel : panelList) {
								panel.updateDigitalClock(context);
							}

							for (IconList panel : subPanels) {
								panel.updateDigitalClock(context);
							}
							pagerAdapter.notifyDataSetChanged();
						}

					}

				// The non-short-circuit | and & evaluate both sides. A regular view takes these
				// updates at once, and a widget group only once groupLoaded is true.
				if (!isWidgetGroup | (isWidgetGroup & groupLoaded)) {


					if (message.equals("update")) {

						for (IconList panel : panelList) {
							panel.update(context);
						}

						for (IconList panel : subPanels) {
							panel.update(context);
						}
						pagerAdapter.notifyDataSetChanged();
					} else if (message.equals("updateref")) {
						String ref = intent.getStringExtra("reftoupdate");
						FaceUtils.log(context, logTag, "updateref reftoupdate",ref);
						updateIcon(ref);
					}else if (message.equals("updateSmartGroups")) {
						FaceUtils.log(context, logTag, "updateSmartGroups","updateSmartGroups");
						updateSmartGroups();
					}  else if (message.equals("updateIconView")) {
						String ref = intent.getStringExtra("reftoupdate");
						FaceUtils.log(context, logTag, "updateIconView reftoupdate",ref);
						updateIconView(ref);
					} else if (message.equals("updateIconbyTag")) {
						String tag = intent.getStringExtra("tag");
						FaceUtils.log(context, logTag, "updateIconbyTag Tag",tag);
						updateIconByTag(tag);
					}else if (message.equals("updatesos")) {

						for (IconList panel : panelList) {
							panel.updateSos(context);
						}

						for (IconList panel : subPanels) {
							panel.updateSos(context);
						}
						pagerAdapter.notifyDataSetChanged();
					} else if (message.equals("updateIconContact")) {
						String contact = intent
								.getStringExtra("contacttoupdate");
						for (IconList panel : panelList) {
							panel.updateContact(context, contact);
						}

						for (IconList panel : subPanels) {
							panel.updateContact(context, contact);
						}
						pagerAdapter.notifyDataSetChanged();
					} else if (message.equals("updateIconNotifs")) {
						refreshBadges();
					} else if (message.equals("updateHarmonyActivities")) {
						for (IconList panel : panelList) {
							panel.updateHarmonyActivities(context);
						}

						for (IconList panel : subPanels) {
							panel.updateHarmonyActivities(context);
						}
						pagerAdapter.notifyDataSetChanged();
					} else if (message.equals("updateIconBitmap")) {
						String file = intent.getStringExtra("file");
						FaceUtils.debug(logTag, "file", file);

						for (IconList panel : panelList) {
							panel.updateIconBitmap(context, file);
						}

						for (IconList panel : subPanels) {
							panel.updateIconBitmap(context, file);
						}

						pagerAdapter.notifyDataSetChanged();

					} else if (message.equals("updateIconlastphoneapp")) {

						for (IconList panel : panelList) {
							panel.updateLastPhoneApp(context);
						}

						for (IconList panel : subPanels) {
							panel.updateLastPhoneApp(context);
						}
						pagerAdapter.notifyDataSetChanged();
					} else if (message.equals("updateIconAvatar")) {
						String file = intent.getStringExtra("file");
						for (IconList panel : panelList) {
							panel.updateAvatar(context, file);
						}

						for (IconList panel : subPanels) {
							panel.updateAvatar(context, file);
						}
						pagerAdapter.notifyDataSetChanged();
					} else if (message.equals("updateIconAnyPng")) {
						String file = intent.getStringExtra("file");

						for (IconList panel : panelList) {
							panel.updateAnyPng(context);
						}

						for (IconList panel : subPanels) {
							panel.updateAnyPng(context);
						}
						pagerAdapter.notifyDataSetChanged();
					} else if (message.equals("updateIconApp")) {
						String app = intent.getStringExtra("Apptoupdate");
						FaceUtils.log(context, logTag, "updateIconApp",app);
						for (IconList panel : panelList) {
							panel.updateApp(context, app);
						}

						for (IconList panel : subPanels) {
							panel.updateApp(context, app);
						}
						pagerAdapter.notifyDataSetChanged();
					} else if (message.equals("updateIconWeather")) {
						String data = intent.getStringExtra("data");
						for (IconList panel : panelList) {
							panel.updateWeather(context, data);
						}
						for (IconList panel : subPanels) {
							panel.updateWeather(context, data);
						}
						pagerAdapter.notifyDataSetChanged();
					}

				}

				// A ref is handled only when its kind matches this view: a widget-group ref
				// reaches a widget-group view, and any other ref reaches a regular view. For
				// example, a main-panel ref sent to a widget-group view is ignored.
				if (message.equals("updatePage")) {

						String ref = intent.getStringExtra("reftoupdate");

						Boolean found = false;
						if ((!FaceUtils.isWidgetGroupRef(ref) & (!isWidgetGroup))
								| (FaceUtils.isWidgetGroupRef(ref) & (isWidgetGroup))) {

							// A main panel that is already loaded is updated in place. Otherwise
							// the whole group is reloaded from storage, and the activity is
							// dismissed if the group now has no panels.
							if (FaceUtils.isMainPanelRef(ref)) {
								for (IconList panel : panelList) {
									if (panel.getRef().equals(
											ref)) {
										panel.update(context);
										found = true;

									}
								}
								if (!found) {
									loadPanelData(currentRef, false);
									panelCount = panelList.size();
									if (panelCount ==0){
										MyApp.dismissActivity();
									}


								}

							} else {
								for (IconList panel : subPanels) {

									if (panel.getRef().equals(
											ref)) {
										panel.update(context);
										found = true;
									}
								}
								// When the sub panel is not loaded, the group is reloaded, and it
								// is reopened if it was the one on screen so its view is not
								// stale.
								if (!found) {
									loadPanelData(currentRef, true);
									if (subPanelRef.equals(ref)) {
										openSubPanel(ref);
									}
								}
							}

							// Saves the changed lists before the pager rebuilds, so stored state
							// and the display agree.
							updateItemPageSet();
							pagerAdapter.notifyDataSetChanged();

						}

				} else if (message.equals("updateLocalWidgets")) {
					// Local widgets
					if (panelList != null) {
						for (IconList panel : panelList) {
							panel.updateLocalWidgets(context);
						}
						for (IconList panel : subPanels) {
							panel.updateLocalWidgets(context);
						}
						pagerAdapter.notifyDataSetChanged();
					}
				} else if (message.equals("updatequicksettings")) {

					String data = intent.getStringExtra("data");
					if (panelList != null) {
						for (IconList panel : panelList) {
							panel.updateQuickSettings(context, data);
						}
						for (IconList panel : subPanels) {
							panel.updateQuickSettings(context, data);
						}
						pagerAdapter.notifyDataSetChanged();
					}

				} else if (message.equals("updateIconLayout")) {

					// Reloads the current group from storage and recounts its panels before the
					// pages are recreated.
					loadPanelData(currentRef, true);
					panelCount = panelList.size();

					pagerAdapter.notifyDataSetChanged();
				} else if (message.equals("updatePageSet")) {
					String ref = intent.getStringExtra("reftoupdate");
					// Replaces itemPageSet and the panel lists with those of the given ref;
					// currentRef is left unchanged.
					loadPanelData(ref, true);
					updateBackground();
				}

					// Runs for every message except "open", even when no branch above matched.
					lastIntentId = messageId;
				}
			}
		}
	};


	@Override
	public int getGravity() {
		// Places the overlay in the top-right corner.
		return Gravity.TOP | Gravity.RIGHT;
	}
	public SlidePanelView(SlideViewService parentContainer) {
		super(parentContainer, R.layout.slideview_layout, 1);

		// Registers on the application context through LocalBroadcastManager, so only in-process
		// broadcasts with the "SlideAppView" action arrive here.
		LocalBroadcastManager.getInstance(appContext).registerReceiver(receiver, new IntentFilter("SlideAppView"));

	}

	@Override protected void init() {
		appContext = SlideViewService.appContext;
		context = WatchActivity.activity;
		logTag = "SlideAppView";
	}

	/**
	 * Order matters: the views are looked up and the data loaded before updateBackground and
	 * panelList.size() use them, and the adapter is built before it is attached to the pager.
	 */
	public void setPieView(String ref) {

		this.isWidgetGroup = false;
		this.currentRef = ref;
		FaceUtils.log(appContext, logTag, "setPieView ref",currentRef);
		panelsLayout = (RelativeLayout) findViewById(R.id.panels);
		backgroundImage = (ImageView) findViewById(R.id.backgroundimage);
		subPanelLayout = (RelativeLayout) findViewById(R.id.subpanel);
		loadPanelData(currentRef, true);

		updateBackground();

		panelCount = panelList.size();
		if (itemPageSet.isSinglePanel()) {
			isSinglePanel = true;
		} else {
			isSinglePanel = false;
		}

		pageViews = new SparseArray<View>();

		pagerAdapter = new PanelPagerAdapter();

		pager = (ViewPager) findViewById(R.id.pager);

		pager.setAdapter(pagerAdapter);

		// With more than one panel the pager opens on the second page; for example, three panels
		// start on the middle one. This count includes hidden panels, while the adapter pages over
		// visiblePanels.
		if (panelCount > 1) {
			pager.setCurrentItem(1);
		} else {
			pager.setCurrentItem(0);
		}

		pager.setTag(5);

		pager.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
			}
		});

		// Only the selected position is tracked; scroll callbacks do nothing.
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			// This method will be invoked when a new page becomes selected.
			@Override public void onPageSelected(int position) {
				currentPage = position;
			}

			@Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override public void onPageScrollStateChanged(int state) {
			}
		});
	}


	/**
	 * Marks this view as a widget group and stores the group without building any views;
	 * groupLoaded keeps its current value.
	 */
	public void setItemPageSet(SmartGroup itemPageSet) {
		this.currentRef = itemPageSet.getRef();
		this.itemPageSet = itemPageSet;
		this.isWidgetGroup = true;
			}
	public SmartGroup getItemPageSet() {

		return  itemPageSet;
	}

	public void setWidgetGroupView(SmartGroup itemPageSet) {
		this.currentRef = itemPageSet.getRef();
		this.itemPageSet = itemPageSet;
		this.isWidgetGroup = true;
		setupWidgetGroup();

	}

	/**
	 * Hides the pager and puts the first panel's view straight into panelsLayout, so the group
	 * needs at least one panel. subPanels becomes an empty list, so the update loops that run over
	 * it do nothing for widget groups.
	 */
	public void setupWidgetGroup() {



		pagerAdapter = new PanelPagerAdapter();
		this.panelsLayout = (RelativeLayout) this.findViewById(R.id.panels);
		this.subPanelLayout = (RelativeLayout) this
				.findViewById(R.id.subpanel);
		this.pager = (ViewPager) findViewById(R.id.pager);
		this.pager.setVisibility(View.GONE);
		backgroundImage = (ImageView) findViewById(R.id.backgroundimage);

		updateBackground();

		panelList = itemPageSet.getPanels();

		subPanels = new ArrayList<IconList>();


		subPanelLayout.removeAllViews();
		panelsLayout.addView(panelList.get(0).getView(appContext));

		FaceUtils.logInt(appContext, logTag, "setWidgetGroupView getRlistSize",
				getRlistSize());
		groupLoaded= true;

	}
	/**
	 * Boolean overload of View.setVisibility(int); it also copies the state to itemPageSet.
	 */
	public void setVisibility(Boolean visible) {
		isVisible = visible;
		itemPageSet.setVisible(visible);
		if (visible){
			this.setVisibility(VISIBLE);


		}
		else {
			this.setVisibility(GONE);

		}
	}
	public String getRef() {

		return itemPageSet.getRef();
	}
	public int getSize() {

		return itemPageSet.getGrid().getSize();
	}
	public int getRlistSize() {

		return itemPageSet.getGrid().getRlistSize();
	}
	/**
	 * Copies the in-memory panel and sub-panel lists into itemPageSet and saves it, so a later
	 * loadPanelData reads them back.
	 */
	private void updateItemPageSet() {
		FaceUtils.log(appContext, logTag, "updateItemPageSet","updateItemPageSet");

		// Update in prefs

		itemPageSet.setPanels(panelList);
		itemPageSet.setSubPanels(subPanels);

		itemPageSet.save(appContext,false, false);

	}
	/**
	 * Replaces itemPageSet with the stored group for ref. For a regular view it also rebuilds
	 * visiblePanels and replaces subPanels, while a widget group keeps its previous subPanels.
	 * isWidgetGroup must already be set, because it is unboxed here.
	 */
	public void loadPanelData(String ref, Boolean rebind) {
		FaceUtils.log(appContext, logTag, "loadPanelDatafromRef",ref);

		itemPageSet = FaceUtils.loadSmartGroup(appContext, ref);

		panelList = itemPageSet.getPanels();


		if (!isWidgetGroup) {

			updatePanelList();
			subPanels = itemPageSet.getSubPanels();

		}

		refreshPanels();

	}

	private void refreshPanels() {
		for (IconList panel : panelList) {

			panel.refresh();
		}
	}


	/**
	 * Keeps only panels that are not hidden and stores their count under "NbPanels"; for example,
	 * four panels with one hidden give three pages and NbPanels 3.
	 */
	private void updatePanelList() {
		FaceUtils.log(appContext, logTag, "updatePanelList","updatePanelList");
		visiblePanels = new ArrayList<IconList>();

		for (IconList panel : panelList) {

			if (panel.isHidden() == false) {
				visiblePanels.add(panel);
			}

		}

		FaceUtils.putInt(appContext,"NbPanels",visiblePanels.size());

	}
	/**
	 * Updates badges on every panel and sub panel, clears the pending flag and rebuilds the pages.
	 */
	private void refreshBadges() {

		for (IconList panel : panelList) {

			panel.updateBadges(appContext);
		}
		for (IconList panel : subPanels) {

			panel.updateBadges(appContext);
		}
		FaceUtils.putBoolean(appContext, "updatebadges", false);
		pagerAdapter.notifyDataSetChanged();
	}

	/**
	 * Finds the owning panel by converting the icon ref to its panel ref. A widget group only
	 * updates the icon. A regular view looks in panelList or subPanels, depending on the ref kind,
	 * then saves and rebuilds the pages.
	 */
	public void updateIcon(String reftoupdate) {

		FaceUtils.log(appContext, logTag, "updateIcon",reftoupdate);
		if (isWidgetGroup != null && isWidgetGroup) {
			for (IconList panel : panelList) {
				if (FaceUtils.getPanelRefFromIconRef(reftoupdate).equals(
						panel.getRef())) {
					FaceUtils.log(appContext, logTag, "updateIcon2 H.getPanelReffromIconref(reftoupdate)",FaceUtils.getPanelRefFromIconRef(reftoupdate));
					FaceUtils.log(appContext, logTag, "updateIcon2 el.getref",panel.getRef());
					panel.updateIcon(appContext, reftoupdate);
				}
			}
		} else {
			if (FaceUtils.isMainPanelIconRef(reftoupdate)) {
				for (IconList panel : panelList) {
					FaceUtils.log(appContext, logTag, "updateIcon3",reftoupdate);
					if (FaceUtils.getPanelRefFromIconRef(reftoupdate).equals(
							panel.getRef())) {
						FaceUtils.log(appContext, logTag, "updateIcon el.getref()",panel.getRef());
						panel.updateIcon(appContext, reftoupdate);
					}
				}

			} else {

				for (IconList panel : subPanels) {

					if (FaceUtils.getPanelRefFromIconRef(reftoupdate).equals(
							panel.getRef())) {
						panel.updateIcon(appContext, reftoupdate);

					}

				}
			}

			updateItemPageSet();
			pagerAdapter.notifyDataSetChanged();
		}
	}
	public void updateSmartGroups() {
		for (IconList panel : panelList) {
			panel.updateSmartGroups(appContext);
		}

		for (IconList panel : subPanels) {
			panel.updateSmartGroups(appContext);
		}
	}
	/**
	 * In a widget group every panel gets the ref without filtering by panel, and only after
	 * groupLoaded. A regular view filters by the owning panel and rebuilds its pages but does not
	 * save.
	 */
	public void updateIconView(String reftoupdate) {
		FaceUtils.log(appContext, logTag, "updateIcon",reftoupdate);


		if (isWidgetGroup) {
			if (groupLoaded) {
				for (IconList panel : panelList) {

					panel.updateIconView(appContext, reftoupdate);

				}
			}
		} else {
			if (FaceUtils.isMainPanelIconRef(reftoupdate)) {

				for (IconList panel : panelList) {
					if (FaceUtils.getPanelRefFromIconRef(reftoupdate).equals(
							panel.getRef())) {
						FaceUtils.log(appContext, logTag, "updateIcon el.getref()",panel.getRef());
						panel.updateIconView(appContext, reftoupdate);
					}
				}

			} else {

				for (IconList panel : subPanels) {

					if (FaceUtils.getPanelRefFromIconRef(reftoupdate).equals(
							panel.getRef())) {
						panel.updateIconView(appContext, reftoupdate);

					}

				}
			}

			pagerAdapter.notifyDataSetChanged();
		}
	}
	/**
	 * Widget groups update their panels only, with no pager refresh since their pager is hidden.
	 */
	public void updateIconByTag(String tag) {
		FaceUtils.log(appContext, logTag, "updateIcon",tag);


		if (isWidgetGroup) {
				for (IconList panel : panelList) {

					panel.updateIconByTag(appContext, tag);

				}
		} else {
			for (IconList panel : panelList) {

				panel.updateIconByTag(appContext, tag);

			}

			for (IconList panel : subPanels) {

				panel.updateIconByTag(appContext, tag);

			}




			pagerAdapter.notifyDataSetChanged();
		}
	}
	/**
	 * Builds a new IconList for the sub panel derived from the icon ref, adds it to the group, and
	 * takes the group's list back so subPanels matches what is saved.
	 */
	public void setSubPanel(String ref) {
		String subPanelref = FaceUtils.getSubPanelRefFromIconRef(ref);
		subPanel = new IconList(appContext, subPanelref,true);
		itemPageSet.addSubPanel(appContext, subPanel);
		subPanels = itemPageSet.getSubPanels();
		updateItemPageSet();

	}

	/**
	 * The loop keeps the last sub panel whose ref matches. Showing it replaces the pager until
	 * closeSubPanel runs.
	 */
	public void openSubPanel(String ref) {
		String subPanelref = FaceUtils.getSubPanelRefFromIconRef(ref);
		IconList subpanel = null;
		for (IconList panel : subPanels) {

			if (panel.getRef().equals(
					subPanelref)) {
				subpanel = panel;

			}
		}
		// Show the last matching sub panel unless it is hidden
		if (subpanel != null && (!subpanel.isHidden())) {

			subPanelLayout.removeAllViews();
			subPanelLayout.addView(subpanel.getView(appContext));
			subPanelLayout.setVisibility(View.VISIBLE);
			pager.setVisibility(View.GONE);
			subPanelRef = subPanelref;

		}
	}

	/**
	 * Clearing subPanelRef stops updatePage from reopening this sub panel after a reload.
	 */
	public void closeSubPanel() {
		subPanelLayout.removeAllViews();
		subPanelLayout.setVisibility(View.GONE);
		pager.setVisibility(View.VISIBLE);
		subPanelRef = "";


	}
	/**
	 * The updateIcon call refreshes the icon that opened the removed sub panel and, in a regular
	 * view, saves the group.
	 */
	public void removeSubPanel(String ref) {
		String subPanelref = FaceUtils.getSubPanelRefFromIconRef(ref);
		FaceUtils.log(appContext, logTag, "removeSubPanel",subPanelref);
		itemPageSet.removeSubPanel(appContext, subPanelref);
		subPanels = itemPageSet.getSubPanels();
		updateIcon(ref);

	}


	/**
	 * Opacity is a percentage scaled to an alpha of 0 to 255; for example, 50 gives 0.5, then
	 * 127.5, then 127 after the int cast. The bitmap is only replaced when the group has one.
	 */
	private void updateBackground() {
		if (itemPageSet.getBackground(appContext) != null) {
			backgroundImage.setImageBitmap(itemPageSet.getBackground(appContext));
		}
		float opacity = itemPageSet.getOpacity();
		opacity = opacity / 100;
		opacity = opacity * 255;
		backgroundImage.setImageAlpha((int) opacity);
	}


	/**
	 * Assigns fixed values to the side, swipe and reverse fields.
	 */
	private void getPrefs() {
		slideSide = "Right";
		swipeEnabled = false;
		reversed = false;
	}

	@Override protected void onReset() {
		// A removed panel no longer follows the "SlideAppView" messages.
		LocalBroadcastManager.getInstance(appContext).unregisterReceiver(receiver);
	}

	@Override protected void onTouchDown(MotionEvent ev) {
	}
	private float touchStartX;
	private float touchStartY;

	/**
	 * Stores the touch start point that onSwipe measures from.
	 */
	@Override
	protected void recordTouchStart(MotionEvent ev) {

		touchStartX = ev.getX();
		touchStartY = ev.getY();
	}

	@Override public boolean canSwipe() {
		return true;
	}

	/**
	 * The Euclidean distance must exceed 100 pixels. From (0,0), a move to (60,80) measures
	 * exactly 100 and is ignored, while a move to (90,60), about 108, vibrates and dismisses the
	 * activity.
	 */
	@Override protected void onSwipe(MotionEvent ev) {
		// Distance from the touch start point
		if ((float) Math.sqrt((ev.getX() - touchStartX) * (ev.getX() - touchStartX)
				+ (ev.getY() - touchStartY) * (ev.getY() - touchStartY)) > 100) {

			FaceUtils.vibrate(appContext, 100);
			MyApp.dismissActivity();
		}


	}

	/**
	 * Pages over visiblePanels, so hidden panels get no page.
	 */
	public class PanelPagerAdapter extends PagerAdapter {

		@Override public Object instantiateItem(View container, int position) {

				// The position indexes visiblePanels, which updatePanelList keeps current before
				// each notification.
				View v = visiblePanels.get(position).getView(appContext);

				((ViewPager) container).addView(v);

				pageViews.put(position, v);

				return v;

		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			View view = (View) object;
			((ViewPager) container).removeView(view);
			// Keeps pageViews limited to pages the pager still holds.
			pageViews.remove(position);
		}

		@Override public int getCount() {

			return visiblePanels.size();
		}

		@Override public boolean isViewFromObject(View view, Object o) {
			return view == o;
		}

		@Override public int getItemPosition(Object object) {
			// Reporting every page as changed makes the pager drop and rebuild all pages on each
			// notification, not only the ones whose data moved.
			return POSITION_NONE;
		}

		// Forces recreation of all pages in the pager on change
		// rather than just the currently visible pages
		@Override public void notifyDataSetChanged() {

			// visiblePanels is rebuilt before the base notification so getCount and
			// instantiateItem see the current hidden flags; widget groups never fill visiblePanels
			// through this path.
			if (!isWidgetGroup) {
				updatePanelList();

				for (int i = 0; i < pageViews.size(); i++) {
					int key = pageViews.keyAt(i);

					View v = pageViews.get(key);
		}
			}
			super.notifyDataSetChanged();
		}
	}
}
