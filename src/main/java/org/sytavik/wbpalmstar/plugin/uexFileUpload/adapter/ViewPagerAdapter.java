/*
 * Pages through a MediaInfo list with one PhotoView per page, reusing views queued by destroyItem.
 * Videos, PDFs and MP3s get non-zoomable views, and everything else is a zoomable image.
 * notifyDataSetChanged arms a countdown so that the next getItemPosition calls return
 * POSITION_NONE, which makes ViewPager rebuild those pages with the new data.
 */
package org.sytavik.wbpalmstar.plugin.uexFileUpload.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;

import java.util.LinkedList;
import java.util.List;

import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexFileUpload.bean.MediaInfo;
import uk.co.senab.photoview.PhotoView;

public class ViewPagerAdapter extends PagerAdapter {
    private List<MediaInfo> data;
    /**
     * Views removed by destroyItem, handed out again oldest first.
     */
    private LinkedList<PhotoView> viewCache;
    private Context context;
    /**
     * How many upcoming getItemPosition calls still report POSITION_NONE.
     */
    private int childCount;

    public ViewPagerAdapter(Context context,List<MediaInfo> data) {
        this.context = context;
        this.data = data;
        viewCache = new LinkedList<>();
    }

    @Override
    public void notifyDataSetChanged() {
        // Set before super, because super makes ViewPager query getItemPosition for its current
        // pages. With 5 items, the next five calls report POSITION_NONE.
        childCount = getCount();
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    // Forces existing pages to be rebuilt after notifyDataSetChanged()
    @Override
    public int getItemPosition(Object object) {
        if ( childCount > 0) {
            childCount--;
            return POSITION_NONE;
        }
        // Once the countdown hits 0, PagerAdapter's default, POSITION_UNCHANGED, applies.
        return super.getItemPosition(object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        PhotoView cachedView;
        if (viewCache.size() == 0) {
            cachedView = new PhotoView(context);
        }else {
            cachedView = viewCache.removeFirst();
        }
        MediaInfo mediaInfo = data.get(position);
        // Here a path ending in mp4 alone does not count as video.
        if (mediaInfo.getType() == 1 || mediaInfo.getAttenFType().equals("20")){
            // Each branch sets zoomability because a reused view keeps its last setting.
            cachedView.setZoomable(false);
            if (mediaInfo.getPath().startsWith("http")){
                Glide.with(context).load(mediaInfo.getVideoCoverUrl()).into(cachedView);
            }else {
                Glide.with(context).load(mediaInfo.getPath()).into(cachedView);
            }
        }else if (mediaInfo.getAttenModel().equals("pdf")||mediaInfo.getPath().toLowerCase().endsWith("pdf")){
            Glide.with(context)
                    .load(EUExUtil.getResDrawableID("ueuxfileupload_icon_pdf_big"))
                    .into(cachedView);
            cachedView.setZoomable(false);
        }else if (mediaInfo.getAttenModel().equals("mp3")||mediaInfo.getPath().toLowerCase().endsWith("mp3")){
            Glide.with(context)
                    .load(EUExUtil.getResDrawableID("ueuxfileupload_icon_mp3_big"))
                    .into(cachedView);
            cachedView.setZoomable(false);
        }else{
            cachedView.setZoomable(true);
            Glide.with(context).load(mediaInfo.getPath()).into(cachedView);
        }
        container.addView(cachedView);
        // The view is its own key, which is what the identity check in isViewFromObject expects.
        return cachedView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        PhotoView cachedView = (PhotoView) object;
        container.removeView(cachedView);
        // The old image stays in the view; the next instantiateItem loads over it.
        viewCache.add(cachedView);
    }
}
