/*
 * Draws a horizontal strip of media thumbnails with one row highlighted by its background, and
 * forwards taps by position to a PreviewOnItemClick. Binding picks what to show from each item.
 * Videos get a badge and either a cover URL or their local path, PDF and MP3 files get fixed
 * icons, and the rest load their path as an image. The highlighted row comes from checkPosition,
 * which the caller sets; the adapter does not redraw by itself, so the caller has to notify it
 * afterwards.
 */
package org.sytavik.wbpalmstar.plugin.uexFileUpload.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;

import java.util.List;

import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexFileUpload.bean.MediaInfo;

public class HorizontalAdapter extends RecyclerView.Adapter<HorizontalAdapter.MyHolder> {

    private Context context;
    private List<MediaInfo> data;
    /**
     * Index of the highlighted row; it defaults to 0, so the first row is highlighted until it is
     * set.
     */
    private int checkPosition;

    public void setCheckPosition(int checkPosition) {
        this.checkPosition = checkPosition;
    }

    /**
     * Receives every tap; it must be set before any row is tapped, since the click handler calls
     * it without a null check.
     */
    private PreviewOnItemClick click;

    public interface PreviewOnItemClick {
        void onItemClick(int position);
    }

    public void setClick(PreviewOnItemClick click) {
        this.click = click;
    }

    public HorizontalAdapter(Context context, List<MediaInfo> data) {
        this.context = context;
        this.data = data;
    }

    public class MyHolder extends RecyclerView.ViewHolder {

        public RelativeLayout rlMain;
        public ImageView ivPhoto;
        public ImageView ivVideo;

        public MyHolder(View itemView) {
            super(itemView);

            rlMain = itemView.findViewById(EUExUtil.getResIdID("rl_main"));
            ivPhoto = itemView.findViewById(EUExUtil.getResIdID("iv_photo"));
            ivVideo = itemView.findViewById(EUExUtil.getResIdID("iv_video"));

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    click.onItemClick(getLayoutPosition());
                }
            });
        }
    }


    @Override
    public HorizontalAdapter.MyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(EUExUtil.getResLayoutID("ueuxfileupload_item_horizontal"), parent, false);
        HorizontalAdapter.MyHolder holder = new HorizontalAdapter.MyHolder(view);

        return holder;
    }

    @Override
    public void onBindViewHolder(HorizontalAdapter.MyHolder holder, int position) {
        MediaInfo mediaInfo = data.get(position);

        // Type 1 items and those with attenFType "20" are both drawn as video.
        if (mediaInfo.getType() == 1) {
            holder.ivVideo.setVisibility(View.VISIBLE);

            // A path starting with "http" is remote, so the separate cover URL is loaded;
            // otherwise the local path itself is handed to Glide.
            if (mediaInfo.getPath().startsWith("http")) {

                Glide.with(context)
                        .load(mediaInfo.getVideoCoverUrl())
                        .placeholder(EUExUtil.getResDrawableID("ueuxfileupload_img_defaul"))
                        .into(holder.ivPhoto);

            } else {

                Glide.with(context)
                        .load(mediaInfo.getPath())
                        .placeholder(EUExUtil.getResDrawableID("ueuxfileupload_img_defaul"))
                        .into(holder.ivPhoto);

            }

        } else if (mediaInfo.getAttenFType().equals("20")) {

            holder.ivVideo.setVisibility(View.VISIBLE);

            if (mediaInfo.getPath().startsWith("http")) {

                Glide.with(context)
                        .load(mediaInfo.getVideoCoverUrl())
                        .placeholder(EUExUtil.getResDrawableID("ueuxfileupload_img_defaul"))
                        .into(holder.ivPhoto);

            } else {

                Glide.with(context)
                        .load(mediaInfo.getPath())
                        .placeholder(EUExUtil.getResDrawableID("ueuxfileupload_img_defaul"))
                        .into(holder.ivPhoto);

            }

        } else {
            //是否是pdf文件
            if (mediaInfo.getAttenModel().equals("pdf") || mediaInfo.getPath().toLowerCase().endsWith("pdf")) {
                Glide.with(context)
                        .load(EUExUtil.getResDrawableID("ueuxfileupload_icon_pdf_big"))
                        .into(holder.ivPhoto);

                holder.ivVideo.setVisibility(View.GONE);
            } else if (mediaInfo.getAttenModel().equals("mp3") || mediaInfo.getPath().toLowerCase().endsWith("mp3")) {
                Glide.with(context)
                        .load(EUExUtil.getResDrawableID("ueuxfileupload_icon_mp3_big"))
                        .into(holder.ivPhoto);
                holder.ivVideo.setVisibility(View.GONE);
            } else {
                // Any other file is loaded from its path as an image, with no placeholder.
                holder.ivVideo.setVisibility(View.GONE);
                Glide.with(context)
                        .load(mediaInfo.getPath())
                        .into(holder.ivPhoto);
            }
        }

        // Both branches set a background, so a recycled holder drops the highlight of the row it
        // showed before.
        if (checkPosition == position) {

            holder.rlMain.setBackgroundResource(EUExUtil.getResDrawableID("ueuxfileupload_shape_preview_select_bg"));
        } else {
            holder.rlMain.setBackgroundResource(EUExUtil.getResDrawableID("ueuxfileupload_shape_preview_nor_bg"));

        }

    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getItemCount() {
        return data.size();
    }
}
