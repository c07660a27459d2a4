/*
 * Backs a grid of media items whose check state lives in a map from path to the position where the
 * item was checked. An unchecked entry holds -1, and a path never tapped has no key. Each tap
 * flips that entry, mirrors it into the item's check flag, reports it to the check listener and
 * redraws the row. getSelect, getSelectSize and setSelect all read or rewrite the same map, and
 * binding copies it back into each MediaInfo. The check listener must be set before the first tap.
 */
package org.sytavik.wbpalmstar.plugin.uexFileUpload.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexFileUpload.bean.MediaInfo;
import org.sytavik.wbpalmstar.plugin.uexFileUpload.callback.OnCheckListener;

public class EditAdapter extends  RecyclerView.Adapter<EditAdapter.MyHolder>  {

    private Context context;
    private List<MediaInfo> data;
    private OnCheckListener listener;

    public void setListener(OnCheckListener listener) {
        this.listener = listener;
    }

    public EditAdapter(Context context, List<MediaInfo> data) {
        this.context = context;
        this.data = data;
    }

    /**
     * Keys are paths and values are a data index or -1; deselecting keeps the key, so the
     * selection is counted by values other than -1 rather than by the map size.
     */
    private HashMap<String, Integer> map =  new HashMap<>();

    private int maxSum = 9;

    public class MyHolder extends RecyclerView.ViewHolder {

        public ImageView ivCheck;
        public ImageView ivPhoto;
        public ImageView ivVideo;

        public MyHolder(View itemView) {
            super(itemView);

            ivCheck = itemView.findViewById(EUExUtil.getResIdID("iv_check"));
            ivPhoto = itemView.findViewById(EUExUtil.getResIdID("iv_photo"));
            ivVideo = itemView.findViewById(EUExUtil.getResIdID("iv_video"));

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An entry counts as checked only when it exists and is not -1; a missing key
                    // and -1 both lead to checking it at the current position. Example: tapping
                    // row 3 with path p stores p→3, and a second tap stores p→-1.
                    if (map.get(data.get(getLayoutPosition()).getPath()) != null && map.get(data.get(getLayoutPosition()).getPath()) != -1) {
                        map.put(data.get(getLayoutPosition()).getPath(), -1);

                        data.get(getLayoutPosition()).setCheck(false);
                        listener.onCheck(getLayoutPosition(), false);
                    } else {


                        map.put(data.get(getLayoutPosition()).getPath(), getLayoutPosition());

                        data.get(getLayoutPosition()).setCheck(true);
                        listener.onCheck(getLayoutPosition(), true);
                    }
                    notifyItemChanged(getLayoutPosition());


                }
            });
        }
    }

    public List<MediaInfo> getSelect() {
        List<MediaInfo> selectData = new ArrayList<>();



        // HashMap iteration order is unspecified, so the result is not in tap order. Each value is
        // used as an index into data, which picks the right item only while data keeps the order
        // it had when the row was checked.
        for(Map.Entry<String, Integer> entry:map.entrySet()){
            // -1 marks a deselected entry
            if (entry.getValue() != -1) {
                selectData.add(data.get(entry.getValue()));
            }
        }
        return  selectData;
    }

    /**
     * Marks unchecked every recorded path that maps to false in selectMap. Each recorded path must
     * be a key of selectMap, since the Boolean looked up for it is unboxed.
     */
    public void setSelect(HashMap<String, Boolean> selectMap) {

        // Replacing the value of an existing key does not change the map's structure, so writing
        // during this iteration is allowed.
        for (Map.Entry<String, Integer> entry : map.entrySet()) {
            if (!selectMap.get(entry.getKey())) {
                map.put(entry.getKey(), -1);
            }
        }
        notifyDataSetChanged();
    }


    public int getSelectSize() {

        int num = 0;

        for(Map.Entry<String, Integer> entry:map.entrySet()){
            if (entry.getValue() != -1) {
                num = num + 1;
            }

        }
        return  num;
    }


    /**
     * Returns the adapter's own map, so any change the caller makes alters the selection.
     */
    public HashMap<String, Integer> getSelectMap() {

        return  map;
    }


    @Override
    public EditAdapter.MyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(EUExUtil.getResLayoutID("ueuxfileupload_item_photo"), parent, false);
        MyHolder holder = new MyHolder(view);

        return holder;
    }

    /**
     *
     * map中如果有NULL的值，原因：但凡被选择过的图片，第一次加入时一定会记录position
     */

    @Override
    public void onBindViewHolder(final EditAdapter.MyHolder holder, final int position) {


        MediaInfo mediaInfo = data.get(position);
        //是否是视频文件
        if (mediaInfo.getType() == 1) {
            holder.ivVideo.setVisibility(View.VISIBLE);
            Glide.with(context)
                    .load(mediaInfo.getVideoCoverUrl())
                    .placeholder(EUExUtil.getResDrawableID("ueuxfileupload_img_defaul"))
                    .centerCrop()
                    .into(holder.ivPhoto);
        } else if(mediaInfo.getAttenFType().equals("20")){

            holder.ivVideo.setVisibility(View.VISIBLE);
            Glide.with(context)
                    .load(mediaInfo.getVideoCoverUrl())
                    .placeholder(EUExUtil.getResDrawableID("ueuxfileupload_img_defaul"))
                    .centerCrop()
                    .into(holder.ivPhoto);
        } else {

            holder.ivVideo.setVisibility(View.GONE);
            Glide.with(context)
                    .load(mediaInfo.getPath())
                    .placeholder(EUExUtil.getResDrawableID("ueuxfileupload_img_defaul"))
                    .centerCrop()
                    .into(holder.ivPhoto);

        }
        // Rebinding writes the map's state into the item's check flag, which is how changes made
        // by setSelect reach the MediaInfo objects.
        if (map.get(mediaInfo.getPath()) != null && map.get(mediaInfo.getPath()) != -1) {
            holder.ivCheck.setImageResource(EUExUtil.getResDrawableID("ueuxfileupload_btn_choose_selected"));

            data.get(position).setCheck(true);
        } else {
            holder.ivCheck.setImageResource(EUExUtil.getResDrawableID("ueuxfileupload_btn_choose_default"));
            data.get(position).setCheck(false);

        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }
}
