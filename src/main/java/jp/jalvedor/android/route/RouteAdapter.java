/*
 * Binds a list of Route rows into card views for a RecyclerView belonging to a
 * RouteSearchFragment. onCreateViewHolder inflates R.layout.route into a RouteViewHolder.
 * onBindViewHolder chooses the icon and text color from substrings of each route code, then sets
 * the name. A click on a card calls back into the fragment: a code containing "current" shows the
 * current location, and any other code loads station information. The constructor casts its
 * context to MainActivity and its fragment to RouteSearchFragment, so callers must pass those
 * types.
 */
package jp.jalvedor.android.route;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import jp.jalvedor.android.railwaymap.R;
import jp.jalvedor.android.surface.MainActivity;

public class RouteAdapter extends RecyclerView.Adapter {

    public RouteSearchFragment fragment;
    public MainActivity activity;
    /**
     * Kept by reference, not copied, so item count and binding follow whatever the caller's list
     * holds when the adapter is notified.
     */
    private List<Route> routes;
    private Context context;

    static final class RouteViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        TextView nameView;
        ImageView iconView;

        public RouteViewHolder(View itemView) {

            super(itemView);

            cardView = (CardView) itemView.findViewById(R.id.route);
            nameView = (TextView) itemView.findViewById(R.id.route_name);
            iconView = (ImageView) itemView.findViewById(R.id.ic_route);

        }
    }

    public RouteAdapter(Context context, Fragment fragment, List<Route> routes) {
        // Both casts throw ClassCastException when the caller passes another activity or fragment
        // type.
        activity = (MainActivity) context;
        this.fragment = (RouteSearchFragment) fragment;
        this.routes = routes;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return routes.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int pos) {

        RouteViewHolder routeHolder = (RouteViewHolder) holder;
        String sRouteCd = routes.get(pos).code;
        String sRouteName = routes.get(pos).name;
        int iIconResId, iTextColorResId;
        String sPkgName = context.getPackageName();
        Resources resources = context.getResources();

        String.format("getRouteLocation position=%d sRouteCd=%s sRouteName=%s", pos, sRouteCd, sRouteName);

        // Matching is by substring, so any code with "current" anywhere in it gets the near-me
        // icon. The drawable is looked up by name at run time.
        if (sRouteCd.indexOf("current") >= 0)   // 現在地
            iIconResId = resources.getIdentifier("drawable/ic_near_me_black_24dp", "drawable", sPkgName);
        else
            iIconResId = resources.getIdentifier("drawable/ic_place_black_24dp", "drawable", sPkgName);

        routeHolder.iconView.setImageDrawable(resources.getDrawable(iIconResId));
        // A code containing "loading" uses the inactive color for both the icon tint and the name
        // text. This check is independent of the icon choice above, so one code can match both.
        iTextColorResId = resources.getIdentifier(sRouteCd.indexOf("loading") >= 0 ? "route_text_inactive" : "route_text", "color", sPkgName);
        routeHolder.iconView.setColorFilter(resources.getColor(iTextColorResId));
        routeHolder.nameView.setTextColor(resources.getColor(iTextColorResId));
        routeHolder.nameView.setText(sRouteName);

        // The listener reads the holder's position at click time, as a drag or swipe moves rows
        // without binding them again, and reads the code from fragment.routes.
        routeHolder.cardView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                String sStationCd;
                int iRouteCount;

                String.format("onClickRoute position=%d", pos);
                iRouteCount = fragment.routeList.getChildCount();
                String.format("onClickRoute iRouteCount=%d", iRouteCount);

                // ポジション情報はありか
                if (routeHolder.getAdapterPosition() < iRouteCount) {

                    sStationCd = fragment.routes.get(routeHolder.getAdapterPosition()).code;
                    String.format("onClickRoute sStationCd=%s", sStationCd);

                    // Any code without "current" is passed on with the dataset name
                    // "stationInfoByRouteStation".
                    if (sStationCd.indexOf("current") >= 0)   // 現在地
                        fragment.openRouteResultListener.showCurrentLocation();
                    else
                        fragment.loadStationInfoListener.loadStationInfo(sStationCd, "stationInfoByRouteStation");
                }
            }
        });

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // attachToRoot is false so the RecyclerView attaches the view itself, while parent still
        // supplies the layout params.
        View view = LayoutInflater.from(context).inflate(R.layout.route, parent, false);

        return new RouteViewHolder(view);
    }

}
