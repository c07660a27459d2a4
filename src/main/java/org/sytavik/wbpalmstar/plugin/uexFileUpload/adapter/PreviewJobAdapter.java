/*
 * Shows the items of an upload job as tiles. A type -1 entry is an add-from-camera tile, and every
 * other entry is a thumbnail loaded from its path, with a video badge on every type other than 0.
 * Taps are forwarded by position to the OnItemClickListener, which must be set before any tap.
 * Each holder also records its measured height into a field shared by the adapter, which
 * getItemHeight reads back.
 */
package org.sytavik.wbpalmstar.plugin.uexFileUpload.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.List;

import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexFileUpload.bean.MediaInfo;
import org.sytavik.wbpalmstar.plugin.uexFileUpload.callback.OnItemClickListener;

public class PreviewJobAdapter extends RecyclerView.Adapter<PreviewJobAdapter.MyHolder> {
    private Context context;
    private List<MediaInfo> data;
    private OnItemClickListener onItemClickListener;

    /**
     * Height of whichever item last went through a pre-draw pass; it stays 0 until some item has.
     */
    private int itemHeight;

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public PreviewJobAdapter(Context context, List<MediaInfo> data) {
        this.context = context;
        this.data = data;
    }

    public class MyHolder extends RecyclerView.ViewHolder {

        public ImageView ivPhoto;
        public ImageView ivVideo;

        public MyHolder(final View itemView) {
            super(itemView);
            // The listener runs before every draw and stays registered, and returning true lets
            // the draw go ahead. All holders write the same field, so the value reflects the
            // latest row drawn.
            itemView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    itemHeight = itemView.getMeasuredHeight();
                    return true;
                }
            });
            ivPhoto = itemView.findViewById(EUExUtil.getResIdID("iv_photo"));
            ivVideo = itemView.findViewById(EUExUtil.getResIdID("iv_video"));

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClickListener.onItemClick(getLayoutPosition());
                }
            });
        }
    }

    @Override
    public MyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(EUExUtil.getResLayoutID("ueuxfileupload_item_upload_job"), parent, false);
        MyHolder holder = new MyHolder(view);

        return holder;
    }

    @Override
    public void onBindViewHolder(MyHolder holder, int position) {
        MediaInfo mediaInfo = data.get(position);


        // Type -1 marks the add tile, drawn from a local drawable without the video badge.
        if (mediaInfo.getType() == -1) {
            Glide.with(context)
                    .load(EUExUtil.getResDrawableID("ueuxfileupload_btn_add_camera"))
                    .into(holder.ivPhoto);

            holder.ivVideo.setVisibility(View.GONE);

        } else {
            Glide.with(context)
                    .load(mediaInfo.getPath())
                    .placeholder(EUExUtil.getResDrawableID("ueuxfileupload_img_defaul"))
                    .centerCrop()
                    .into(holder.ivPhoto);

            // Type 0 is an image; any other type gets the badge.
            if (mediaInfo.getType() == 0) {
                holder.ivVideo.setVisibility(View.GONE);
            } else {
                holder.ivVideo.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public int getItemHeight() {
        return  itemHeight;
    }
}
