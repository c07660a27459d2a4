/*
 * Shows a list of MediaInfo items as RecyclerView tiles. Each tile is one of: an add-button tile,
 * a video cover with a play marker, a PDF or MP3 icon, or a centre-cropped image loaded through
 * Glide. Holders send taps to the one OnItemClickListener by layout position. The delete icon
 * removes the item straight from the caller's list and reports its adapter position through onDel.
 * Every holder also writes its measured height into itemHeight before drawing, and getItemHeight
 * exposes it.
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

public class UploadJobAdapter extends RecyclerView.Adapter<UploadJobAdapter.MyHolder> {
    /**
     * Read only at bind time, so a change shows only on tiles bound afterwards; the add tile hides
     * its delete icon either way.
     */
    private boolean canDel = true;
    private Context context;
    /**
     * The same list object the caller passed in, so delete taps shrink the caller's list too.
     */
    private List<MediaInfo> data;
    private OnItemClickListener onItemClickListener;
    /**
     * Each holder overwrites this before every draw, so it holds the height of whichever tile
     * pre-drew last, and 0 before any has drawn.
     */
    private int itemHeight;

    public UploadJobAdapter(Context context, List<MediaInfo> data) {
        this.context = context;
        this.data = data;
    }

    public void setCanDel(boolean canDel) {
        this.canDel = canDel;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public MyHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Passing the parent with attachToRoot false applies the parent's layout params while
        // leaving attachment to RecyclerView.
        View view = LayoutInflater.from(context).inflate(EUExUtil.getResLayoutID("ueuxfileupload_item_upload_job"), viewGroup, false);
        MyHolder holder=new MyHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(final MyHolder holder, int i) {
        MediaInfo mMediaInfo = data.get(i);
        // type -1 marks the "add" placeholder item
        if (mMediaInfo.getType() == -1){
            // A load still running for the item this holder showed before would cover the tile.
            Glide.clear(holder.ivPhoto);
            holder.ivPhoto.setImageResource(EUExUtil.getResDrawableID("ueuxfileupload_btn_add_camera"));
            // Every branch sets ivVideo and ivDel visibility because a recycled holder keeps
            // whatever its previous item showed.
            holder.ivVideo.setVisibility(View.GONE);
            holder.ivDel.setVisibility(View.GONE);
        }else{
            if (canDel) {
                holder.ivDel.setVisibility(View.VISIBLE);
            } else {
                holder.ivDel.setVisibility(View.GONE);
            }
            // Any one test marks a video; the path test is case-insensitive, so "CLIP.MP4" lowers
            // to "clip.mp4" and matches. This check runs first, so a type-1 item with a .pdf path
            // still shows as a video.
            if (mMediaInfo.getType() == 1
                    || mMediaInfo.getAttenFType().equals("20")
                    || mMediaInfo.getPath().toLowerCase().endsWith("mp4")){
                holder.ivVideo.setVisibility(View.VISIBLE);
                // Remote videos show their cover URL; local ones hand the path itself to Glide.
                if (mMediaInfo.getPath().startsWith("http")){
                    Glide.with(context)
                            .load(mMediaInfo.getVideoCoverUrl())
                            .placeholder(EUExUtil.getResDrawableID("ueuxfileupload_img_defaul"))
                            .into(holder.ivPhoto);
                } else {
                    Glide.with(context)
                            .load(mMediaInfo.getPath())
                            .placeholder(EUExUtil.getResDrawableID("ueuxfileupload_img_defaul"))
                            .into(holder.ivPhoto);
                }
            }else if (mMediaInfo.getAttenModel().equals("pdf")||mMediaInfo.getPath().toLowerCase().endsWith("pdf")){
                // A PDF is chosen by AttenModel "pdf" or a path ending in "pdf", and shows a fixed
                // icon without a placeholder.
                Glide.with(context)
                        .load(EUExUtil.getResDrawableID("ueuxfileupload_icon_pdf_big"))
                        .into(holder.ivPhoto);
                holder.ivVideo.setVisibility(View.GONE);
            }else if (mMediaInfo.getAttenModel().equals("mp3")||mMediaInfo.getPath().toLowerCase().endsWith("mp3")){
                Glide.with(context)
                        .load(EUExUtil.getResDrawableID("ueuxfileupload_icon_mp3_big"))
                        .into(holder.ivPhoto);
                holder.ivVideo.setVisibility(View.GONE);
            }else{
                // Whatever is not video, PDF or MP3 is loaded as an image and centre-cropped.
                holder.ivVideo.setVisibility(View.GONE);
                Glide.with(context)
                        .load(mMediaInfo.getPath())
                        .placeholder(EUExUtil.getResDrawableID("ueuxfileupload_img_defaul"))
                        .centerCrop()
                        .into(holder.ivPhoto);
            }
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public class MyHolder extends RecyclerView.ViewHolder {
        public ImageView ivPhoto;

        public ImageView ivVideo;
        public ImageView ivDel;

        public MyHolder(final View itemView) {
            super(itemView);
            // The listener stays registered and runs before every draw of this tile; returning
            // true lets the draw go ahead.
            itemView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

                @Override
                public boolean onPreDraw() {
                    itemHeight = itemView.getMeasuredHeight();
                    return true;
                }
            });
            ivPhoto = itemView.findViewById(EUExUtil.getResIdID("iv_photo"));
            ivVideo = itemView.findViewById(EUExUtil.getResIdID("iv_video"));
            ivDel = itemView.findViewById(EUExUtil.getResIdID("iv_del"));
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position as currently laid out, which can lag behind adapter changes not
                    // yet laid out.
                    onItemClickListener.onItemClick(getLayoutPosition());
                }
            });
            ivDel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The adapter position is gone at once after a removal, so a second tap
                    // before the next layout removes nothing more.
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    // The notification and the list removal both finish inside this tap, before
                    // the next layout pass. For example, with 4 items, tapping delete on index 2
                    // leaves 3 items and calls onDel(2).
                    notifyItemRemoved(position);
                    data.remove(position);
                    // The index is where the item was; later items have already shifted down by
                    // one.
                    onItemClickListener.onDel(position);
                }
            });
        }
    }

    /**
     * Returns 0 until some tile has pre-drawn.
     */
    public int getItemHeight() {
        return itemHeight;
    }
}
