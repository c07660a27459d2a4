/*
 * Backs a grid of media thumbnails where images can be checked, keeping the checked rows as a list
 * of adapter positions. A tap first goes to the item-click listener. For images it then either
 * replaces the selection (single mode) or toggles it under the maxSum cap, and reports each change
 * to the check listener. Binding reads that position list to draw the checked or default mark, and
 * getSelect maps positions back to MediaInfo entries in the order they were checked. Both
 * listeners must be set before the first tap, since the click handler calls them without a null
 * check.
 */
package org.sytavik.wbpalmstar.plugin.uexFileUpload.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexFileUpload.bean.MediaInfo;
import org.sytavik.wbpalmstar.plugin.uexFileUpload.callback.OnCheckListener;
import org.sytavik.wbpalmstar.plugin.uexFileUpload.callback.OnItemClickListener;
import org.sytavik.wbpalmstar.plugin.uexFileUpload.utils.Utils;

public class AllAdapter extends RecyclerView.Adapter<AllAdapter.MyHolder> {

    private Context context;
    private List<MediaInfo> data;
    private OnItemClickListener onItemClickListener;
    private OnCheckListener listener;

    /**
     * Positions into data of the checked rows, in the order they were checked; getSelect and
     * binding both rely on data keeping the same order.
     */
    private List<Integer> selectPosition = new ArrayList<>();
    /**
     * Cap on checked images in multi-select mode; 9 unless setMaxSelectNum or setSingle changes
     * it.
     */
    private int maxSum = 9;
    private boolean isSingle;
    private long maxDuration = 20 * 1000;

    public AllAdapter(Context context, List<MediaInfo> data) {
        this.context = context;
        this.data = data;
    }

    public void setSingle(boolean single) {
        isSingle = single;

        // Single mode forces the cap to 1; turning single mode off leaves maxSum as it was, so
        // setMaxSelectNum is needed to raise it again.
        if (isSingle) {
            maxSum = 1;
        }
    }

    public void setMaxSelectNum(int max) {
        maxSum = max;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void setListener(OnCheckListener listener) {
        this.listener = listener;
    }

    public List<MediaInfo> getSelect() {
        List<MediaInfo> selectData = new ArrayList<>();

        for (Integer i : selectPosition) {
            selectData.add(data.get(i));
        }
        return selectData;
    }

    /**
     * Drops every checked position whose path is not in checkData, then redraws all rows; a null
     * list leaves the selection untouched. Example: positions [2,5,7] with only the paths of rows
     * 2 and 7 listed removes index 1 and steps i back to 0, so the loop revisits index 1 (now 7)
     * and ends with [2,7].
     */
    public void setSelect(ArrayList<String> checkData) {
        if (checkData != null) {
            for (int i = 0; i < selectPosition.size(); i++) {
                if (!checkData.contains(data.get(selectPosition.get(i)).getPath())) {
                    selectPosition.remove(i);
                    i = i - 1;
                }
            }
            notifyDataSetChanged();
        }
    }


    public int getSelectSize() {
        return selectPosition.size();
    }

    public class MyHolder extends RecyclerView.ViewHolder {

        public ImageView ivCheck;
        public ImageView ivPhoto;
        public ImageView ivVideo;
        public TextView tvDuction;

        public MyHolder(View itemView) {
            super(itemView);

            ivCheck = itemView.findViewById(EUExUtil.getResIdID("iv_check"));
            ivPhoto = itemView.findViewById(EUExUtil.getResIdID("iv_photo"));
            ivVideo = itemView.findViewById(EUExUtil.getResIdID("iv_video"));
            tvDuction = itemView.findViewById(EUExUtil.getResIdID("tv_duction"));

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The item-click listener hears every tap, including non-image rows that can
                    // never be checked.
                    onItemClickListener.onItemClick(getLayoutPosition());

                    MediaInfo mediaInfo = data.get(getLayoutPosition());
                    // Only type 0 rows take part in selection.
                    if (mediaInfo.getType() == 0) {

                        if (isSingle) {

                            // Replacing the single choice also changes the previously checked row,
                            // so the whole list is rebound rather than one item.
                            selectPosition.clear();
                            selectPosition.add(getLayoutPosition());
                            listener.onCheck(getLayoutPosition(),true);
                            notifyDataSetChanged();

                        } else {

                            //选择
                            if (selectPosition.contains(getLayoutPosition())) {
                                // Boxing to Integer makes remove match by value; remove(int) would
                                // treat the position as an index into the list.
                                Integer object = getLayoutPosition();
                                selectPosition.remove(object);
                                listener.onCheck(getLayoutPosition(), false);

                                notifyItemChanged(getLayoutPosition());
                            } else {
                                // At the cap, the tap only shows a toast and the selection stays
                                // as it was.
                                if (selectPosition.size() >= maxSum) {
                                    Toast.makeText(context, "最多只能选择" + maxSum + "张图片", Toast.LENGTH_SHORT).show();

                                } else {
                                    selectPosition.add(getLayoutPosition());

                                    listener.onCheck(getLayoutPosition(), true);
                                    notifyItemChanged(getLayoutPosition());

                                }

                            }

                        }


                    }

                }
            });

        }
    }

    @Override
    public MyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(EUExUtil.getResLayoutID("ueuxfileupload_item_photo"), parent, false);
        MyHolder holder = new MyHolder(view);

        return holder;
    }

    @Override
    public void onBindViewHolder(MyHolder holder, final int position) {

        MediaInfo mediaInfo = data.get(position);


        Glide.with(context)
                .load(mediaInfo.getPath())
                .placeholder(EUExUtil.getResDrawableID("ueuxfileupload_img_defaul"))
                .centerCrop()
                .into(holder.ivPhoto);

        // In multi-select mode, images get a check mark while other types show the video badge and
        // their duration; single mode shows the check mark on every row and hides the badge.
        if (!isSingle) {
            if (mediaInfo.getType() == 0) {
                holder.ivCheck.setVisibility(View.VISIBLE);
                holder.ivVideo.setVisibility(View.GONE);
                holder.tvDuction.setVisibility(View.GONE);
            } else {
                holder.ivVideo.setVisibility(View.VISIBLE);
                holder.ivCheck.setVisibility(View.GONE);
                holder.tvDuction.setVisibility(View.VISIBLE);
                holder.tvDuction.setText(Utils.getTimeFromMillisecond(mediaInfo.getDuration()));
            }
        } else {
            holder.ivCheck.setVisibility(View.VISIBLE);
            holder.ivVideo.setVisibility(View.GONE);
            holder.tvDuction.setVisibility(View.GONE);
        }
        // The mark image always follows selectPosition, so a recycled holder never keeps the
        // previous row's state.
        if (selectPosition.contains(position)) {
            holder.ivCheck.setImageResource(EUExUtil.getResDrawableID("ueuxfileupload_btn_choose_selected"));
        } else {
            holder.ivCheck.setImageResource(EUExUtil.getResDrawableID("ueuxfileupload_btn_choose_default"));
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }
}
