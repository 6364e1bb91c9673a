/*
 * Shows an upgrade screen that lists purchasable plans, a restore row and policy links in one
 * list, and drives purchase, restore, cancellation and a debug plan toggle through callbacks the
 * host activity supplies. onAttach binds the host as every listener interface. onViewCreated
 * builds the fixed rows, then loadProductsInfo pulls product details from the host and
 * refreshUpgradeList rebuilds the product and restore rows from the current purchase status
 * string. Clicks are routed by each row's "code": product rows pass through checkPurchaseAvailable
 * and then purchaseProduct, which marks the list as "purchasing_N" and asks the host to start
 * billing. The host reports back through the public showPurchase* and onConsumeProduct* methods,
 * each of which resets the status and shows a dialog; purchaseStatus and productDetails are shared
 * by every rebuild and survive recreation because the instance is retained.
 */
package jp.jalvedor.android.product;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.jalvedor.android.application.App;
import jp.jalvedor.android.common.CommonListAdapter;
import jp.jalvedor.android.common.CommonSurface;
import jp.jalvedor.android.common.MeasuredListView;
import jp.jalvedor.android.railwaymap.R;
import jp.jalvedor.android.surface.MainActivity;
import jp.jalvedor.android.util.SkuDetails;

/**
 * Acts as its own click listener for the help button and as the item-click listener for the
 * product list, so onClick and onItemClick are the only entry points for user actions.
 */
public class UpgradeFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Set in onCreateView and read by the lookups in onViewCreated, so the view must be inflated
     * before onViewCreated runs.
     */
    private View rootView;

    /**
     * The host cast once in onAttach; it is the context for every dialog and for the resource
     * lookups by name (getIdentifier) used to find product slots.
     */
    public MainActivity activity;
    /**
     * Rebuilt on each attach from the host context; supplies the paid product ID, the purchase
     * date text and the country list read by the dialogs after a debug toggle.
     */
    CommonSurface surface;
    OpenCountryFragmentListener openCountryFragmentListener;

    private TextView titleText;
    private ImageView image1;
    private TextView subtitle1Text;
    private TextView body1Text;
    private ImageView image2;
    private TextView subtitle2Text;
    private TextView body2Text;
    private Button helpButton;

    /**
     * Its rows are HashMaps with keys such as "type", "code", "label", "class" and "summary";
     * "code" is the only key used to find rows during a rebuild and to route clicks.
     */
    private MeasuredListView productList;
    private CommonListAdapter listAdapter;

    /**
     * Holds "" when nothing is pending or owned, or one of "restricted", "purchased", "restoring"
     * or "purchasing_N"; "restored" is also recognised when rows are built. It stays null until
     * the first refreshUpgradeList call, which always assigns a non-null value.
     */
    private String purchaseStatus;

    /**
     * Filled from the host in loadProductsInfo; refreshUpgradeList reads its size, so it must be
     * non-null before any refresh, and loadProductsInfo always sets it before it first calls
     * refresh.
     */
    private ArrayList<SkuDetails> productDetails;
    /**
     * Cleared in onPause when set, so the null check there decides whether cancel and purge run at
     * all.
     */
    private Timer timer = null;
    private Handler handler = new Handler();

    // Handler
    private ToggleDisplayLoadingDialogLister loadingDialogListener;
    /**
     * Each of these fields is the host activity itself, cast to one interface in onAttach; none
     * are null once attach has returned.
     */
    private SetToolBarTitleListener toolBarTitleListener;
    private ToastListener toastListener;
    private JudgeSurfaceDrawableListener judgeSurfaceDrawableListener;
    private OpenWebFragmentListener openWebFragmentListener;
    private LoadProductsInfoListener loadProductsInfoListener;
    private PurchaseProductListener purchaseProductListener;
    private RestoreProductListener restoreProductListener;
    private IsPurchaseEnabledListener isPurchaseEnabledListener;
    private CheckProductPaidListener checkProductPaidListener;
    private CheckConsumableProductListener checkConsumableProductListener;

    /**
     * Fragments need a public no-argument constructor so the framework can create them again; all
     * state comes from onAttach and the lifecycle rather than from constructor arguments.
     */
    public UpgradeFragment () { }

    /**
     * Binds the host under every interface it needs. The MainActivity cast runs first and throws
     * on another host type; after that each interface is checked in turn and the first one missing
     * throws ClassCastException, so the attach fails and none of the later fields are set.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (MainActivity)context;
        // A new surface is built on every attach, so after a retained instance is moved to a new
        // activity it follows that new context.
        surface = new CommonSurface(context);

        if (context instanceof ToggleDisplayLoadingDialogLister) {
            loadingDialogListener = (ToggleDisplayLoadingDialogLister) context;
        } else {
            throw new ClassCastException("context が ToggleDisplayLoadingDialogLister を実装していません.");
        }

        if (context instanceof SetToolBarTitleListener) {
            toolBarTitleListener = (SetToolBarTitleListener) context;
        } else {
            throw new ClassCastException("context が SetToolBarTitleListener を実装していません.");
        }

        if (context instanceof ToastListener) {
            toastListener = (ToastListener) context;
        } else {
            throw new ClassCastException("context が ToastListener を実装していません.");
        }

        if (context instanceof OpenWebFragmentListener) {
            openWebFragmentListener = (OpenWebFragmentListener)context;
        } else {
            throw new ClassCastException("context が OpenWebFragmentListener を実装していません.");
        }

        if (context instanceof OpenCountryFragmentListener) {
            openCountryFragmentListener = (OpenCountryFragmentListener)context;
        } else {
            throw new ClassCastException("context が OpenCountryFragmentListener を実装していません.");
        }

        if (context instanceof JudgeSurfaceDrawableListener) {
            judgeSurfaceDrawableListener = (JudgeSurfaceDrawableListener)context;
        } else {
            throw new ClassCastException("activity が JudgeSurfaceDrawableListener を実装していません.");
        }

        if (context instanceof LoadProductsInfoListener) {
            loadProductsInfoListener = (LoadProductsInfoListener)context;
        } else {
            throw new ClassCastException("activity が LoadProductsInfoListener を実装していません.");
        }

        if (context instanceof PurchaseProductListener) {
            purchaseProductListener = (PurchaseProductListener)context;
        } else {
            throw new ClassCastException("activity が PurchaseProductListener を実装していません.");
        }

        if (context instanceof RestoreProductListener) {
            restoreProductListener = (RestoreProductListener)context;
        } else {
            throw new ClassCastException("activity が RestoreProductListener を実装していません.");
        }

        if (context instanceof IsPurchaseEnabledListener) {
            isPurchaseEnabledListener = (IsPurchaseEnabledListener)context;
        } else {
            throw new ClassCastException("activity が IsPurchaseEnabledListener を実装していません.");
        }

        if (context instanceof CheckConsumableProductListener) {
            checkConsumableProductListener = (CheckConsumableProductListener)context;
        } else {
            throw new ClassCastException("activity が CheckConsumableProductListener を実装していません.");
        }

        if (context instanceof CheckProductPaidListener) {
            checkProductPaidListener = (CheckProductPaidListener)context;
        } else {
            throw new ClassCastException("activity が CheckProductPaidListener を実装していません.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance and its fields (purchaseStatus, productDetails) across configuration
        // changes while the view is rebuilt; onViewCreated relies on this to redraw the product
        // rows without loading them again.
        setRetainInstance(true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fr_upgrade, container, false);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Rebuilds the whole list from scratch each time the view is created, with a fresh adapter, so
     * product rows from an earlier view never carry over and must be inserted again by
     * loadProductsInfo or refreshUpgradeList.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // rootView is the same view passed in here, because onCreateView returned it.
        titleText = (TextView) rootView.findViewById(R.id.upgrade_title);
        image1 = (ImageView) rootView.findViewById(R.id.upgrade_image_1);
        subtitle1Text = (TextView) rootView.findViewById(R.id.upgrade_subtitle_1);
        body1Text = (TextView) rootView.findViewById(R.id.upgrade_body_1);
        image2 = (ImageView) rootView.findViewById(R.id.upgrade_image_2);
        subtitle2Text = (TextView) rootView.findViewById(R.id.upgrade_subtitle_2);
        body2Text = (TextView) rootView.findViewById(R.id.upgrade_body_2);

        helpButton = (Button) rootView.findViewById(R.id.bt_more);
        productList = (MeasuredListView) rootView.findViewById(R.id.upgrade_list);

        helpButton.setOnClickListener(this);
        productList.setOnItemClickListener(this);

        // ツールバータイトルを設定
        String title = getResources().getString(R.string.upgrade);
        String subtitle = getResources().getString(R.string.fr_upgrade_tag);
        // The toolbar strings come from resource IDs, while the body texts below are fetched by
        // resource name through CommonSurface.
        toolBarTitleListener.setToolBarTitle(title, subtitle);

        titleText.setText(CommonSurface.getResourceString("upgrade_title"));
        image1.setImageResource(R.drawable.ic_upgrade_1);
        subtitle1Text.setText(CommonSurface.getResourceString("upgrade_subtitle_1"));
        body1Text.setText(CommonSurface.getResourceString("upgrade_body_1"));
        image2.setImageResource(R.drawable.ic_upgrade_2);
        subtitle2Text.setText(CommonSurface.getResourceString("upgrade_subtitle_2"));
        body2Text.setText(CommonSurface.getResourceString("upgrade_body_2"));

        // A new adapter is created per view, so the rows appended below are its only contents when
        // the product refresh later runs.
        listAdapter = new CommonListAdapter(activity, "country");
        productList.setAdapter(listAdapter);

        // Rows are appended in display order: the plan group with a loading placeholder, then
        // billing, cancellation, restoration and terms groups, each followed by footer or link
        // rows. Product rows are later inserted right after "purchase_title", and the restore row
        // right after "restoration_title".
        HashMap<String, String> ha = null;

        ha = new HashMap<String, String>();
        ha.put("type", "group");
        ha.put("code", "purchase_title");
        ha.put("label", CommonSurface.getResourceString("product_plan"));
        listAdapter.appendItem(ha);

        // This placeholder's code contains "product", so the next refresh or reload removes it
        // along with the old product rows; its "invalid" class marks it as a non-selectable row.
        ha = new HashMap<String, String>();
        ha.put("type", "body");
        ha.put("code", "product_loading");
        ha.put("icon", "ic_drawer_upgrade");
        ha.put("label", CommonSurface.getResourceString("mes_loading_product"));
        ha.put("class", "invalid");
        listAdapter.appendItem(ha);

        ha = new HashMap<String, String>();
        ha.put("type", "group");
        ha.put("code", "billing_title");
        ha.put("label", CommonSurface.getResourceString("upgrade_section_1_title"));
        listAdapter.appendItem(ha);

        ha = new HashMap<String, String>();
        ha.put("type", "footer");
        ha.put("code", "billing_footer");
        ha.put("label", CommonSurface.getResourceString("upgrade_section_1_body"));
        listAdapter.appendItem(ha);

        ha = new HashMap<String, String>();
        ha.put("type", "group");
        ha.put("code", "cancellation_title");
        ha.put("label", CommonSurface.getResourceString("upgrade_section_2_title"));
        listAdapter.appendItem(ha);

        ha = new HashMap<String, String>();
        ha.put("type", "footer");
        ha.put("code", "cancellation_footer");
        ha.put("label", CommonSurface.getResourceString("upgrade_section_2_body"));
        listAdapter.appendItem(ha);

        // The restore row is not appended here; refreshUpgradeList inserts it directly below this
        // group so that its look can follow the restoring state.
        ha = new HashMap<String, String>();
        ha.put("type", "group");
        ha.put("code", "restoration_title");
        ha.put("label", CommonSurface.getResourceString("upgrade_section_3_title"));
        listAdapter.appendItem(ha);

        ha = new HashMap<String, String>();
        ha.put("type", "footer");
        ha.put("code", "restoration_footer");
        ha.put("label", CommonSurface.getResourceString("upgrade_section_3_body"));
        listAdapter.appendItem(ha);

        ha = new HashMap<String, String>();
        ha.put("type", "group");
        ha.put("code", "terms_title");
        ha.put("label", CommonSurface.getResourceString("upgrade_section_4_title"));
        listAdapter.appendItem(ha);

        ha = new HashMap<String, String>();
        // onItemClick matches the codes "privacy_policy" and "terms_of_use" and passes them to
        // openWebFragment, which needs string resources with those names and with a "url_" prefix.
        ha.put("type", "disclosure");
        ha.put("code", "privacy_policy");
        ha.put("label", CommonSurface.getResourceString("privacy_policy"));
        ha.put("accessory", "");
        listAdapter.appendItem(ha);

        ha = new HashMap<String, String>();
        ha.put("type", "disclosure");
        ha.put("code", "terms_of_use");
        ha.put("label", CommonSurface.getResourceString("terms_of_use"));
        ha.put("accessory", "");
        listAdapter.appendItem(ha);

        // Notified once after all appends, so the list is drawn with every fixed row in one pass.
        listAdapter.notifyDataSetChanged();

        // Products load only on first creation. When there is a saved state the retained instance
        // rebuilds the product and restore rows from the products and status it already holds.
        if (savedInstanceState == null) {
            // 初回起動
            // 製品情報をロード
            loadProductsInfo();
        } else if (productDetails != null) {
            // purchaseStatus is already non-null here, because productDetails is only set inside
            // loadProductsInfo, which then calls refresh. A saved non-empty status is reused as
            // is; for example "purchasing_1" keeps the list disabled, while "" is worked out again
            // from the host.
            refreshUpgradeList(purchaseStatus);
        }

    }

    public void onDestroy () {
        super.onDestroy();


    }

    @Override
    public void onPause() {
        super.onPause();

        // cancel stops any scheduled tasks and purge drops them from the queue; clearing the field
        // makes a second pause skip this block.
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }

    }

    @Override
    public void onStart () {
        super.onStart();

        // Google Analytics
        if (getResources().getBoolean(R.bool.func_ga) == true) {
            Tracker tracker = ((App)getActivity().getApplication()).getTracker(
                    App.TrackerName.APP_TRACKER,
                    getResources().getString(R.string.ga_property_id)
            );
            // Advertising-ID collection is turned on before the hit is built and sent, so this hit
            // carries it.
            tracker.enableAdvertisingIdCollection(true);
            tracker.setScreenName(this.getClass().getSimpleName());
            tracker.send(new HitBuilders.AppViewBuilder().build());
        }

    }

    @Override
    public void onResume () {
        super.onResume();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }

    @Override
    public void onLowMemory () {
        super.onLowMemory();

    }

    /**
     * アップグレード一覧表示
     */
    private void refreshUpgradeList (String status) {
        // Rebuilds the product and restore rows for a status and notifies once at the end. A
        // non-empty status wins as given; an empty one is worked out as "restricted" if the host
        // disables purchases, "purchased" if a product is paid, else "". Example: refresh("") with
        // billing on and a paid plan stores "purchased".
        if (status.length() > 0) {
            purchaseStatus = status;
        } else if (!isPurchaseEnabledListener.isPurchaseEnabled()) {
            purchaseStatus = "restricted";
        } else if (CommonSurface.isProductPaid()) {
            purchaseStatus = "purchased";
        } else {
            purchaseStatus = "";
        }
        String.format("setProductsInfoToUpgradeList status=%s", purchaseStatus);

        String paidProductID = surface.getPaidProductID();

        // Product IDs are this prefix plus a per-slot suffix resource; both purchaseProduct and
        // the debug rows build IDs the same way.
        String productIDPrefix = getResources().getString(R.string.product_id_prefix);

        // Walks backward so that rows inserted at i+1 are never visited again and removing row i
        // shifts only rows already handled. Example: [purchase_title, product_loading, ...]
        // removes the placeholder at 1, then at 0 inserts fresh product rows.
        for (int i=(listAdapter.getCount()-1); i>=0; i--) {
            HashMap<String,String> ha = (HashMap<String,String>)listAdapter.getItem(i);
            String code = ha.get("code");

            String.format("setProductsInfoToUpgradeList saList(%d) code=%s", i, code);

            // Any old restore row sits below its title, so the backward walk has already removed
            // it before this insert; each rebuild therefore leaves exactly one restore row.
            if (code.equals("restoration_title")) {
                // 購入履歴の復元アイテムを挿入
                ha = new HashMap<String, String>();
                ha.put("code", "restore");
                ha.put("icon", "ic_restore");
                ha.put("label", CommonSurface.getResourceString("upgrade_restore"));
                // While restoring, the row becomes a plain "invalid" body row with a progress
                // accessory; otherwise it is a "disclosure" row with empty accessory and class.
                if (purchaseStatus.equals("restoring")) {
                    ha.put("type", "body");
                    ha.put("accessory", CommonSurface.getResourceString("upgrade_restoring"));
                    ha.put("class", "invalid");
                } else {
                    ha.put("type", "disclosure");
                    ha.put("accessory", "");
                    ha.put("class", "");
                }
                listAdapter.insertItem(i+1, ha);
            } else if (code.equals("restore")) {
                listAdapter.removeItem(i);
            } else if (code.equals("purchase_title")) {
                // Debug builds get two fake plan rows. Each insert goes to i+1 and pushes earlier
                // inserts down, so after the product loop the order is product_0, product_1, …,
                // then the passport debug row, then the premium debug row.
                if (activity.getResources().getBoolean(R.bool.debug_build) == true) {
                    String productCategory = "premium";
                    ha = createDebugProductItem(productCategory);
                    listAdapter.insertItem(i+1, ha);

                    productCategory = "passport";
                    ha = createDebugProductItem(productCategory);
                    listAdapter.insertItem(i+1, ha);

                }

                // j is both the catalog slot (resource product_id_suffix_j) and limited by how
                // many details were fetched, and it counts down so that slot 0 is inserted last
                // and ends up on top. Example: 3 details try slots 2, 1, 0; a slot with no suffix
                // resource (ID 0) gets no row.
                for (int j=(productDetails.size()-1); j>=0; j--) {
                    String key = "product_id_suffix_" + j;
                    int resID_key = activity.getResources().getIdentifier(key, "string", activity.getPackageName());
                    if (resID_key != 0) {
                        String productIDSuffix = activity.getResources().getString(resID_key);
                        String.format("setProductsInfoToUpgradeList j=%d productIDSuffix=%s", j, productIDSuffix);

                        // 購入製品一覧に挿入
                        for (int index=(productDetails.size()-1); index>=0; index--) {
                            // Looks for the fetched detail whose SKU equals prefix plus suffix;
                            // the break after a match gives at most one row per slot, and a slot
                            // with no matching SKU gets no row.
                            String productID = productDetails.get(index).getSku();

                            if (productID.equals(productIDPrefix + productIDSuffix)) {
                                String.format("setProductsInfoToUpgradeList index=%d productID=%s", index, productID);

                                SkuDetails inappInfo = productDetails.get(index);
                                String productDescription = "";

                                String key_enabled = "product_enabled_" + Integer.toString(j);
                                // Once a slot matches, the bool resources product_enabled_j and
                                // product_new_j must exist: a missing name gives identifier 0 and
                                // getBoolean then throws Resources.NotFoundException.
                                Boolean productEnabled = activity.getResources().getBoolean(activity.getResources().getIdentifier(key_enabled, "bool", activity.getPackageName()));
                                String key_new = "product_new_" + Integer.toString(j);
                                Boolean productNew = activity.getResources().getBoolean(activity.getResources().getIdentifier(key_new, "bool", activity.getPackageName()));

                                String productID0 = surface.getPaidProductID();
                                String productID1 = inappInfo.getSku();
                                String productName = inappInfo.getTitle();
                                String priceStr = inappInfo.getPrice();
                                String freeTrialStr = "";
                                String freeTrialPeriod = inappInfo.getFreeTrialPeriod();
                                // Only a whole-day ISO 8601 period is shown. "P7D" gives group
                                // "7", which is joined with the day label and put into the
                                // including_free_trial template; any other form, such as "P1W" or
                                // "", leaves freeTrialStr empty.
                                Pattern p = Pattern.compile("^P([0-9]+)D$");
                                Matcher m = p.matcher(freeTrialPeriod);
                                if (m.find()) {
                                    String label = CommonSurface.getResourceString("date_util_unit_day");
                                    String countFreeTrialPeriod = m.group(1);
                                    String str = CommonSurface.appContext.getResources().getString(R.string.including_free_trial);
                                    freeTrialStr = String.format(str, countFreeTrialPeriod + " " + label);
                                }
                                String.format("getProductPriceStr freeTrialStr=%s", freeTrialStr);
                                // The summary is built as the trimmed description, a newline, the
                                // price (or the disabled label), and then any notes added below,
                                // each after ", ".
                                productDescription = inappInfo.getDescription().trim();
                                String.format("getSingleProductInfo status=%s index=%d productID=%s productName=%s description=%s priceStr=%s freeTrialStr=%s paidProductID=%s productEnabled=%s productNew=%s", purchaseStatus, j, productID1, productName, productDescription, priceStr, freeTrialStr, productID0, productEnabled ? "Y" : "N", productNew ? "Y" : "N");

                                String type = "";

                                productDescription += "\n";
                                if (productEnabled) {
                                    productDescription += priceStr;
                                } else {
                                    productDescription += CommonSurface.getResourceString("product_disabled");
                                }

                                String icon = CommonSurface.getPlanIconName(productID1);
                                String accessory = "";

                                String class_ = "";
                                // Any pending or owned status turns the rows into non-selectable
                                // "invalid" body rows by default, so no plan can be chosen while a
                                // purchase, restore or restriction is shown.
                                if (purchaseStatus.length() > 0) {
                                    type = "body";
                                    class_ = "invalid";

                                    // Only the slot being bought gets the purchasing note; the
                                    // other rows stay plain and invalid.
                                    if (purchaseStatus.equals("purchasing_" + Integer.toString(j))) {
                                        productDescription += ", " + CommonSurface.getResourceString("upgrade_purchasing");
                                    } else if (purchaseStatus.equals("purchased") || purchaseStatus.equals("restored")) {
                                        // When owned or restored, enabled rows lose the invalid
                                        // class, while disabled rows keep it.
                                        if (productEnabled) {
                                            class_ = "";
                                        } else {
                                            class_ = "invalid";
                                        }

                                        // The row whose SKU equals the paid product ID gets the
                                        // check drawable as its type, the status note and the
                                        // start date, formatted with the free-trial template if a
                                        // trial is running, else with the subscription template.
                                        if (productID1.equals(productID0)) {
                                            // チェックマーク表示
                                            type = "drawable/ic_check";

                                            productDescription += ", " + CommonSurface.getResourceString("upgrade_" + purchaseStatus);

                                            String productPurchaseDatetimeStr = surface.getProductPurchaseDatetimeStr();
                                            if (CommonSurface.isProductTrialPeriod()) {
                                                productDescription += ", " + String.format(CommonSurface.getResourceString("purchase_free_trial"), productPurchaseDatetimeStr);
                                            } else {
                                                productDescription += ", " + String.format(CommonSurface.getResourceString("purchase_subscription"), productPurchaseDatetimeStr);
                                            }
                                        }
                                    } else if (freeTrialStr.length() > 0) {
                                        productDescription += ", " + freeTrialStr;
                                    }
                                } else {
                                    // With nothing pending or owned, enabled slots become
                                    // selectable "disclosure" rows with any trial note, and
                                    // disabled ones become invalid body rows.
                                    if (productEnabled) {
                                        type = "disclosure";

                                        class_ = "";
                                        if (freeTrialStr.length() > 0) {
                                            productDescription += ", " + freeTrialStr;
                                        }
                                    } else {
                                        type = "body";
                                        class_ = "invalid";
                                    }
                                }

                                String update = "";
                                // The "new" badge appears only while nothing is paid and the
                                // slot's product_new flag is true.
                                if (!CommonSurface.isProductPaid() && productNew == true) {
                                    update = CommonSurface.getResourceString("newicon");
                                }

                                ha = new HashMap<String,String>();
                                // The code "product_j" is what onItemClick parses back into the
                                // slot index to buy.
                                ha.put("code", "product_" + Integer.toString(j));
                                ha.put("label", productName);
                                ha.put("icon", icon);
                                ha.put("accessory", accessory);
                                ha.put("summary", productDescription);
                                ha.put("class", class_);
                                ha.put("type", type);
                                ha.put("update", update);
                                listAdapter.insertItem(i+1, ha);

                                break;
                            }
                        }

                    }
                }
            } else if (code.contains("product")){
                // 選択肢を削除
                listAdapter.removeItem(i);
            }

        }

        // A single notify after all the inserts and removals makes the list redraw once with the
        // final rows.
        listAdapter.notifyDataSetChanged();

    }

    /**
     * Builds a row for the fake SKU prefix + category + ".debug" (for example prefix +
     * "passport.debug") with the code "product_debug_<category>", which onItemClick matches to
     * toggle a stored debug receipt instead of billing.
     */
    private HashMap<String,String> createDebugProductItem (String productCategory) {
        String productID0 = surface.getPaidProductID();
        String productID1 = getResources().getString(R.string.product_id_prefix) + productCategory + ".debug";
        String productName = "[debug] " + CommonSurface.getResourceString("plan_paid_" + productCategory);
        // The price is fixed, so the summary reads as the SKU, a newline, then "Free" plus any
        // status notes.
        String priceStr = "Free";
        String freeTrialStr = "";

        String.format("status:%s productCategory=%s productID=%s productName=%s description=%s priceStr=%s freeTrialStr=%s paidProductID=%s", purchaseStatus, productCategory, productID1, productName, productID1, priceStr, freeTrialStr, productID0);

        String productDescription = productID1;
        productDescription += "\n" + priceStr;

        String type = "";

        String icon = CommonSurface.getPlanIconName(productID1);
        String accessory = "";

        String class_ = "";
        // Any non-empty status makes the row invalid. Only when the status is owned or restored
        // and the paid ID equals this fake SKU does it get the check type and the purchase date;
        // every other non-empty status gives a plain body row.
        if (purchaseStatus.length() > 0) {
            class_ = "invalid";

            if (purchaseStatus.equals("purchased") || purchaseStatus.equals("restored")) { // ＆＆その種別のレコードを所持している
                if (productID1.equals(productID0)) {
                    type = "drawable/ic_check"; // チェックマーク表示
                    productDescription += ", " + CommonSurface.getResourceString("upgrade_" + purchaseStatus);

                    String productPurchaseDatetimeStr = surface.getProductPurchaseDatetimeStr();
                    productDescription += ", " + String.format(CommonSurface.getResourceString("purchase_subscription"), productPurchaseDatetimeStr);
                } else {
                    type = "body";
                }
            } else {
                type = "body";
            }

        } else {
            // 何もアップグレードしていない
            type = "disclosure";
            class_ = "";
        }

        HashMap<String, String> ha = new HashMap<String, String>();
        ha.put("code", "product_debug_" + productCategory);
        ha.put("label", productName);
        ha.put("icon", icon); // icon
        ha.put("accessory", accessory); // accessary icon
        ha.put("summary", productDescription);
        ha.put("class", class_);
        ha.put("type", type);

        return ha;

    }

    /**
     * 製品を購入
     */
    private void purchaseProduct (int productIndex) {
        // Resolves the full product ID for a slot and returns without side effects if the slot has
        // no suffix resource. The order matters: it shows the loading dialog, then redraws the
        // list as "purchasing_N" (which disables every product row), and only then asks the host
        // to start billing. showPurchaseSuccess and showPurchaseFailure undo this state.
        String.format("purchaseProduct productIndex=%d", productIndex);

        String productIDPrefix = getResources().getString(R.string.product_id_prefix);

        String key = "product_id_suffix_" + productIndex;
        int resID = activity.getResources().getIdentifier(key, "string", activity.getPackageName());
        if (resID == 0) {
            return;
        }
        String productIDSuffix = activity.getResources().getString(resID);
        // Example: prefix "x." with suffix "premium" gives "x.premium", the same string
        // refreshUpgradeList compares against each SKU.
        String productID = productIDPrefix + productIDSuffix;
        String.format("purchaseProduct productIndex=%d productID=%s", productIndex, productID);

        // ローディング画面を表示
        loadingDialogListener.toggleLoadingDialog(true);

        // アップグレード画面表示更新
        refreshUpgradeList("purchasing_" + Integer.toString(productIndex));

        purchaseProductListener.startPurchase(productID);
    }

    /**
     * Pops the top entry of the host's back stack, so it must only run while attached; getActivity
     * is null otherwise.
     */
    final void closeSelf () {
        // 画面を閉じる
        getActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * 外部ウェブページを表示する
     */
    private void openWebFragment (String urlKey) {
        // Looks up the page title from a string resource named by the key and the URL from "url_"
        // + key; "help" alone maps to "url_help_upgrade". Example: "terms_of_use" reads
        // R.string.terms_of_use and R.string.url_terms_of_use. A missing name gives ID 0 and
        // getString throws.
        String.format("openWebFragment code=%s", urlKey);

        int resId_title = activity.getResources().getIdentifier(urlKey, "string", activity.getPackageName());
        String title = activity.getResources().getString(resId_title);

        urlKey = "url_" + urlKey;
        if (urlKey.equals("url_help")) {
            urlKey += "_upgrade";
        }

        int resId_url = activity.getResources().getIdentifier(urlKey, "string", activity.getPackageName());
        String url = activity.getResources().getString(resId_url);

        openWebFragmentListener.openWebPage(url, title);
    }

    /**
     * Routes one tap by the row's code through separate checks; the codes they match
     * ("privacy_policy"/"terms_of_use", "product_N", "restore", "product_debug_x") never overlap,
     * so at most one branch acts. Group, footer and placeholder codes do nothing.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String.format("onItemClick position=%d id=%d", position, id);

        HashMap<String, String> ha = (HashMap<String,String>)listAdapter.getItem(position);
        String code = ha.get("code");
        String.format("onItemClick code=%s", code);

        if (code.equals("privacy_policy") || code.equals("terms_of_use")) {
            // ウェブページを表示
            openWebFragment(code);
        }

        // Only numeric slots match, e.g. "product_2" gives 2; "product_loading" and
        // "product_debug_premium" do not match here.
        Pattern p = Pattern.compile("^product_([0-9]+)$");
        Matcher m = p.matcher(code);
        if (m.find()) {
            // 選択された有料製品を購入する
            int productIndex = Integer.parseInt(m.group(1));
            String key = "product_enabled_" + Integer.toString(productIndex);
            // Both the enabled flag and the suffix resource for the slot must exist, or the
            // lookups throw before any check runs.
            Boolean productEnabled = activity.getResources().getBoolean(activity.getResources().getIdentifier(key, "bool", activity.getPackageName()));
            String productIDSuffix = activity.getResources().getString(activity.getResources().getIdentifier("product_id_suffix_" + Integer.toString(productIndex), "string", activity.getPackageName()));

            String.format("onItemClick productIndex=%d productEnabled=%s productIDSuffix=%s", productIndex, productEnabled ? "Y" : "N", productIDSuffix);

            // A tap on a disabled slot does nothing; an enabled slot still has to pass
            // checkPurchaseAvailable, which shows its own dialog when it refuses.
            if (productEnabled) {
                if (!checkPurchaseAvailable()) { return; }

                // Slots whose suffix contains "passport" need a confirmation first: only OK goes
                // on to buy, and Cancel just closes the dialog.
                if (productIDSuffix.contains("passport")) {
                    // alert 表示
                    new AlertDialog.Builder(activity)
                            .setTitle(CommonSurface.getResourceString("confirm"))
                            .setMessage(CommonSurface.getResourceString("confirm_plan_paid_" + "passport"))
                            .setCancelable(false)
                            .setPositiveButton(getResources().getString(R.string.bt_ok),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            dialog.dismiss();

                                            purchaseProduct(productIndex);
                                        }
                                    }
                            )
                            .setNegativeButton(
                                    getResources().getString(R.string.bt_cancel),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    }
                            )
                            .show();

                } else {
                    // 選択した製品を購入
                    purchaseProduct(productIndex);
                }
            }
        }

        // Restoring passes through the same availability gate as buying, then shows the loading
        // dialog and redraws with "restoring" before asking the host, so the restore row shows its
        // progress state during the call.
        if (code.equals("restore")) {
            // 購入履歴を復元
            String.format("restoreProduct");

            if (!checkPurchaseAvailable()) { return; }

            // ローディング画面表示
            loadingDialogListener.toggleLoadingDialog(true);

            // アップグレード画面表示更新
            refreshUpgradeList("restoring");

            // 復元してみる
            restoreProductListener.restorePurchases();
        }

        // A debug row toggles a locally stored receipt instead of billing: when a product is paid,
        // the four receipt keys are removed; otherwise a receipt for the fake SKU is written.
        // Either way a dialog follows, and its OK button navigates.
        p = Pattern.compile("^product_debug_([a-z]+)$");
        m = p.matcher(code);
        if (m.find()) {
            // 選択されたdebug有料製品プランを切り替える
            String productCategory = m.group(1);
            String.format("onItemClick productCategory=%s", productCategory);

            // 課金をトグル切替 (無課金 <-> 有料)
            String.format("toggleDebugProduct productCategory=%s", productCategory);

            // 課金情報の設定を編集
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(
                    CommonSurface.appContext);
            SharedPreferences.Editor editor = preferences.edit();

            boolean modifyComplete = false;
            if (CommonSurface.isProductPaid()) {
                // 有料->無料ユーザーになる
                editor.remove("receipt_product_id");
                editor.remove("receipt_purchase_date_ms");
                editor.remove("receipt_expires_date_ms");
                editor.remove("receipt_is_trial_period");

                // commit writes synchronously, so readers that run after it, such as the success
                // message, see the changed receipt.
                editor.commit();
                modifyComplete = false;
            } else {
                // 無課金ユーザー -> 有料
                String productID = CommonSurface.appContext.getResources().getString(R.string.product_id_prefix) + productCategory + ".debug";
                long purchaseDateMs = System.currentTimeMillis();

                // 有効期限は購入から1日後
                long expiresDateMs = purchaseDateMs + 1000 * 60 * 60 * 24 * 1;
                editor.putString("receipt_product_id", productID);
                editor.putLong("receipt_purchase_date_ms", purchaseDateMs);
                editor.putLong("receipt_expires_date_ms", expiresDateMs);
                editor.putBoolean("receipt_is_trial_period", false);

                editor.remove("install_datetime");

                editor.commit();
                modifyComplete = true;
                String.format("toggleDebugProduct save preferences productId=%s purchaseDateMs=%d expiresDateM=%d isTrialPeriod=%s", productID, purchaseDateMs, expiresDateMs, "N");
                String.format("toggleDebugProduct remove preferences install_datetime");
            }

            // Only the path that writes a receipt reports success; removing a receipt shows the
            // "Canceled debug product" dialog instead.
            if (modifyComplete) {
                // ローディング表示切替
                loadingDialogListener.toggleLoadingDialog(false);

                // alert 表示
                String title = CommonSurface.getResourceString("mes_upgrade_success");
                // The paid product name is read after the commit, so it reflects the receipt just
                // written.
                String msg = String.format(CommonSurface.getResourceString("mes_upgrade_start_paid"), (surface.getPaidProductName()));

                new AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setMessage(msg)
                        .setCancelable(false)
                        .setPositiveButton(getResources().getString(R.string.bt_ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();

                                        // 国/都市一覧画面を表示する (main_surface を背景に)
                                        Bundle args = getArguments();
                                        ArrayList<HashMap<String,String>> countryInfoList = surface.getCountryList();

                                        boolean openOK = false;
                                        if (args.containsKey("country_cd") && args.getString("country_cd").length() > 0) {
                                            String country_cd = args.getString("country_cd");
                                            String.format("openDefaultSurface country_cd=%s", country_cd);

                                            for (int i=0; i<countryInfoList.size(); i++) {
                                                HashMap<String,String> ha = countryInfoList.get(i);
                                                if (ha.get("country_cd").equals(country_cd) == true) {
                                                    openOK = true;
                                                    break;
                                                }
                                            }

                                            if (openOK) {
                                                HashMap<String, String> paramsMap = new HashMap<>();
                                                paramsMap.put("country_cd", country_cd);
                                                openCountryFragmentListener.openCountryFragment("upgradeCountryList", paramsMap);
                                            }
                                        }

                                        if (!openOK) {
                                            // 画面を自分で閉じる
                                            closeSelf();
                                        }

                                    }
                                }
                        )
                        .show();
            } else {
                // alert 表示
                new AlertDialog.Builder(activity)
                        .setTitle("Canceled debug product")
                        .setMessage(null)
                        .setCancelable(false)
                        .setPositiveButton(getResources().getString(R.string.bt_ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();

                                        // 国/都市一覧画面を表示する (main_surface を背景に)
                                        Bundle args = getArguments();
                                        ArrayList<HashMap<String,String>> countryInfoList = surface.getCountryList();

                                        boolean openOK = false;
                                        if (args.containsKey("country_cd") && args.getString("country_cd").length() > 0) {
                                            String country_cd = args.getString("country_cd");
                                            String.format("openDefaultSurface country_cd=%s", country_cd);

                                            for (int i=0; i<countryInfoList.size(); i++) {
                                                HashMap<String,String> ha = countryInfoList.get(i);
                                                if (ha.get("country_cd").equals(country_cd) == true) {
                                                    openOK = true;
                                                    break;
                                                }
                                            }

                                            if (openOK) {
                                                HashMap<String, String> paramsMap = new HashMap<>();
                                                paramsMap.put("country_cd", country_cd);
                                                openCountryFragmentListener.openCountryFragment("upgradeCountryList", paramsMap);
                                            }
                                        }

                                        if (!openOK) {
                                            // 画面を自分で閉じる
                                            closeSelf();
                                        }
                                    }
                                }
                        )
                        .show();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The help button opens the page from "url_help_upgrade", with its title from the "help"
        // string.
        if (v == helpButton) {
            openWebFragment("help");
        }

    }

    /**
     * アップグレード購入可能か確認する
     */
    private boolean checkPurchaseAvailable() {
        // Returns true only when the host allows purchases and nothing is paid. If purchases are
        // disabled it redraws as "restricted" and shows an error. If a plan is paid it redraws as
        // "purchased" and returns false, after either refusing (for "premium" IDs) or offering to
        // cancel; OK there asks the host to cancel, and the outcome comes back through
        // onConsumeProductSuccess or onConsumeProductFailure.
        boolean available = false;

        if (!isPurchaseEnabledListener.isPurchaseEnabled()) {
            // アップグレード画面表示更新
            refreshUpgradeList("restricted");

            // 購入できない旨を通知
            AlertDialog.Builder ad = new AlertDialog.Builder(activity);
            ad.setTitle(CommonSurface.getResourceString("error"));
            ad.setMessage(CommonSurface.getResourceString("mes_upgrade_restricted"));
            ad.setCancelable(false);
            ad.setPositiveButton(getResources().getString(R.string.bt_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });
            ad.show();
        } else {
            if (CommonSurface.isProductPaid()) {
                // アップグレード画面表示更新
                refreshUpgradeList("purchased");

                String pointProductID = surface.getPaidProductID();
                // Any paid ID containing "premium" cannot be cancelled from here; only an error
                // dialog is shown.
                if (pointProductID.contains("premium")) {
                    AlertDialog.Builder ad = new AlertDialog.Builder(activity);
                    ad.setTitle(CommonSurface.getResourceString("error"));
                    ad.setMessage(CommonSurface.getResourceString("mes_upgrade_cancel_disabled"));
                    ad.setCancelable(false);
                    ad.setPositiveButton(getResources().getString(R.string.bt_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    });
                    ad.show();
                } else {
                    String title = CommonSurface.getResourceString("confirm");
                    String msg = CommonSurface.getResourceString("mes_upgrade_cancel_confirm");
                    new AlertDialog.Builder(activity)
                            .setTitle(title)
                            .setMessage(msg)
                            .setCancelable(false)
                            .setPositiveButton(getResources().getString(R.string.bt_ok),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            dialog.dismiss();

                                            checkConsumableProductListener.cancelSubscription();
                                        }
                                    }
                            )
                            .setNegativeButton(
                                    getResources().getString(R.string.bt_cancel),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    }
                            )
                            .show();
                }
            } else {
                available = true;
            }
        }

        return available;
    }

    /**
     * 製品購入成功を表示
     */
    public final void showPurchaseSuccess (String title, String msg) {
        // Entry point for the host after a purchase succeeds: it hides the loading dialog, redraws
        // with the paid product checked, and closes the screen when OK is pressed.
        String.format("purchaseProductSuccess title=%s msg=%s", title, msg);

        // ローディング表示切替
        loadingDialogListener.toggleLoadingDialog(false);

        // アップグレード画面表示更新
        refreshUpgradeList("purchased");

        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.bt_ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();

                                // 画面を自分で閉じる
                                closeSelf();
                            }
                        }
                )
                .show();
    }

    /**
     * 製品購入失敗を表示
     */
    public final void showPurchaseFailure (String title, String msg) {
        // Entry point for the host after a purchase fails: the empty status is worked out again
        // from the host and the paid state, so the rows become selectable again unless purchases
        // are restricted or a product is paid.
        String.format("purchaseProductFailure title=%s msg=%s", title, msg);

        // ローディング表示切替
        loadingDialogListener.toggleLoadingDialog(false);

        // アップグレード画面表示更新
        refreshUpgradeList("");

        // alert 表示
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.bt_ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        }
                )
                .show();
    }

    /**
     * 製品一覧をロード
     */
    public final void loadProductsInfo () {
        // アップグレード画面表示更新
        for (int i=(listAdapter.getCount()-1); i>=0; i--) {
            // Resets the list before loading: walking backward, it removes the restore row and any
            // product rows, and puts a loading placeholder under purchase_title. On the first call
            // the placeholder from onViewCreated at index 1 is removed and a new one inserted, so
            // exactly one remains.
            HashMap<String,String> ha = (HashMap<String,String>)listAdapter.getItem(i);
            String code = ha.get("code");

            String.format("loadProductsInfo saList(%d) code=%s", i, code);

            if (code.equals("restore")) {
                listAdapter.removeItem(i);
            } else if (code.equals("purchase_title")) {
                // アップグレード商品を検索中のテキストを挿入
                ha = new HashMap<String,String>();
                ha.put("type", "body");
                ha.put("code", "product_loading");
                ha.put("icon", "ic_drawer_upgrade");
                ha.put("label", CommonSurface.getResourceString("mes_loading_product"));
                ha.put("class", "invalid");
                listAdapter.insertItem(i+1, ha);
            } else if (code.contains("product")){
                // 選択肢を削除
                listAdapter.removeItem(i);
            }
        }
        listAdapter.notifyDataSetChanged();

        // The host list must be non-null, since its size is read next and again in
        // refreshUpgradeList; the refresh that follows replaces the placeholder with whichever
        // slots matched.
        productDetails = loadProductsInfoListener.getProductDetails();
        String.format("loadProductsInfo productDetails.size=%d", productDetails.size());

        // アップグレード一覧表示
        refreshUpgradeList("");

        // 製品詳細の取得が成功したか判定
        if (activity.getResources().getBoolean(R.bool.debug_build) == false && productDetails.size() == 0) {
            // 取得失敗の場合
            String title = activity.getResources().getString(R.string.error);
            // Only a non-debug build with zero details reports failure; the refresh has already
            // removed the placeholder, so the plan section is empty under the dialog.
            String msg = activity.getResources().getString(R.string.mes_load_detail_failure);

            // alert 表示
            new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setMessage(msg)
                    .setCancelable(true)
                    .setPositiveButton(getResources().getString(R.string.bt_retry),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Retry runs the whole load again, including the reset of the
                                    // list rows, and Cancel leaves the empty section as it is.
                                    dialog.dismiss();

                                    // 再試行
                                    loadProductsInfo();
                                }
                            }
                    )
                    .setNegativeButton(getResources().getString(R.string.bt_cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            }
                    )
                    .show();

        }
    }

    /**
     * アップグレードを消費する成功時の処理 (解約処理)
     */
    public final void onConsumeProductSuccess () {
        // Entry point for the host after a cancellation succeeds: the status is worked out again
        // (normally "" once nothing is paid), and OK closes the screen.
        String.format("consumeProductSuccess");

        // アップグレード画面表示更新
        refreshUpgradeList("");

        String title = CommonSurface.getResourceString("mes_upgrade_cancel_success");
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage("")
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.bt_ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();

                                // 画面を自分で閉じる
                                closeSelf();
                            }
                        }
                )
                .show();
    }

    /**
     * アップグレードを消費する失敗時の処理 (解約処理)
     */
    public final void onConsumeProductFailure () {
        // Entry point for the host after a cancellation fails: the list is redrawn as owned so the
        // paid plan stays checked, and the screen stays open.
        String.format("consumeProductFailure");

        // アップグレード画面表示更新
        refreshUpgradeList("purchased");

        // alert 表示
        String title = CommonSurface.getResourceString("error");
        String msg = CommonSurface.getResourceString("mes_upgrade_cancel_failure");
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.bt_ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        }
                )
                .show();
    }

    /**
     * The host shows or hides a blocking loading dialog; purchaseProduct and restore turn it on,
     * and the purchase results and the debug success path turn it off.
     */
    public interface ToggleDisplayLoadingDialogLister {
        void toggleLoadingDialog (boolean show);
    }

    public interface SetToolBarTitleListener {
        void setToolBarTitle(String title, String subtitle);
    }

    /**
     * Has no methods, but onAttach still requires the host to implement it.
     */
    public interface ToastListener {

    }

    /**
     * Has no methods; onAttach only checks that the host implements it.
     */
    public interface JudgeSurfaceDrawableListener {

    }

    public interface OpenWebFragmentListener {
        void openWebPage(String url, String title);
    }

    /**
     * The host opens the country screen under the given tag, with "country_cd" in the params.
     */
    public interface OpenCountryFragmentListener {
        void openCountryFragment(String tag, HashMap<String, String> params);
    }

    /**
     * Must return a non-null list; its order decides nothing, since rows are matched to slots by
     * SKU.
     */
    public interface LoadProductsInfoListener {
        ArrayList<SkuDetails> getProductDetails();
    }

    /**
     * Receives the full product ID, prefix plus slot suffix, after the list already shows the
     * purchasing state.
     */
    public interface PurchaseProductListener {
        void startPurchase (String productID);
    }

    /**
     * Called after the list is redrawn as "restoring" and the loading dialog is shown.
     */
    public interface RestoreProductListener {
        void restorePurchases ();
    }

    /**
     * Read both when an empty status is worked out and in checkPurchaseAvailable before each
     * purchase or restore.
     */
    public interface IsPurchaseEnabledListener {
        boolean isPurchaseEnabled();
    }

    /**
     * Called only after the user confirms cancelling a non-premium paid plan.
     */
    public interface CheckConsumableProductListener {
        void cancelSubscription();
    }

    /**
     * Has no methods; onAttach only checks that the host implements it.
     */
    public interface CheckProductPaidListener {

    }
}
