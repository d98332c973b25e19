/*
 * Binds a list of maps to rows by pairing viewId[i] with map key mapTitle[i]. The first request
 * for a position inflates a new row and fills each view by its type. TextViews take strings that
 * may carry color, background or visibility markers. ImageViews take a Bitmap, a resource id or a
 * URL, and LinearLayouts take a color string or a resource id. Each built row is cached in
 * rowViews and returned for that position later, while convertView is ignored. On those later
 * calls, GONE ids are applied again and only ImageViews that are still empty are filled.
 */
package com.yh.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 自定义适配器 
 */
public class CustomBaseAdapter extends BaseAdapter {
    /**
     * Static, so every instance shares one inflater, and each constructor call replaces it with
     * one from the newest context.
     */
    private static LayoutInflater inflater;
    private List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    /**
     * Parallel to mapTitle: the loops run to mapTitle.length, so viewId must have at least that
     * many entries.
     */
    int[] viewId;
    String[] mapTitle;
    int layout;
    Activity context;
    ImageView iv;
    LinearLayout ll;
    TextView tv;
    /**
     * Layout ids that are forced to GONE or INVISIBLE; null means none. Each entry is compared
     * against the viewId entries.
     */
    int viewGone[] = null;
    int viewInvisiable[] = null;
    
    // 按位置缓存已创建的行视图
    public SparseArray<View> rowViews = new SparseArray<View>();
        
    public CustomBaseAdapter(int layout, int[] viewId, String[] mapTitle, List<Map<String, Object>> list, Activity context){
        inflater = LayoutInflater.from(context);
        this.list = list;
        this.viewId = viewId;
        this.mapTitle = mapTitle;
        this.layout = layout;
        this.context = context;
    }
    @Override
    public int getCount() {
        // A null list counts as empty; getItem and getView call list.get without any such check.
        return list != null ? list.size() : 0;
    }
    @Override
    public Object getItem(int position) {
        return list.get(position);
    }
    @Override
    public long getItemId(int position) {
        return position;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
         // The cache is checked first, and convertView is never used, so each position gets its
         // own view.
         View v = rowViews.get(position);
         Map<String, Object> map = list.get(position);
         if(v!=null){
             // The label lets a GONE match skip straight to the next mapped view.
             outer:
             for(int i =0 ; i < mapTitle.length; i++){
                View v3 = v.findViewById(viewId[i]);
                if (viewGone != null) {     
                    for (int j = 0; j < viewGone.length; j++) {
                        if (viewGone[j] == viewId[i]) {
                        	v3.setVisibility(View.GONE);
                            continue outer;
                        }
                    }
                }
                if(v3 instanceof ImageView){
                    ImageView iv = (ImageView)v3;
                    // Only an ImageView that still has no drawable is filled again, so an image
                    // set when the row was built is not loaded twice.
                    if(iv.getDrawable() == null) {
                        try {
                            if (map.get(mapTitle[i]) instanceof Bitmap) {
                                iv.setImageBitmap((Bitmap) map.get(mapTitle[i]));
                            }
                            else if (map.get(mapTitle[i]) instanceof Integer) {
                                iv.setImageResource(Integer.parseInt(map.get(mapTitle[i]).toString()));
                            }
                            else if (map.get(mapTitle[i]) instanceof String) {
                                // An empty string leaves the image unset, while " " with a space
                                // counts as non-empty and is passed to the loader as a URL.
                                if("".equals(map.get(mapTitle[i]))){//判断为空," "带空格表示不为空，且为String类型
                                    
                                }else{
                                    ImageHelp.getImgFromHttp(context,iv,(String) map.get(mapTitle[i]));  
                                }
                            }
                        }catch (Exception e) {
                            Log.e("CustomBaceAdapter", "image设置错误");
                        }
                    }
                 }
             }
             return v;
         }
         else
         {
             v = inflater.inflate(layout, null);
             for(int i =0 ; i < mapTitle.length; i++){
                TextView tv = null;
                ImageView iv = null;
                View v3 = v.findViewById(viewId[i]);
                if(viewGone != null){
                    boolean flag = false;
                    for(int j =0 ; j < viewGone.length; j++){
                        if(viewGone[j] == viewId[i]){
                            v3.setVisibility(View.GONE);
                            flag =true;
                            break;
                        }
                    }
                    if(flag)continue;
                }
                // The GONE check runs first and continues the loop, so an id listed in both arrays
                // ends up GONE.
                if(viewInvisiable != null){
                    boolean flag = false;
                    for(int j =0 ; j < viewInvisiable.length; j++){
                        if(viewInvisiable[j] == viewId[i]){
                            v3.setVisibility(View.INVISIBLE);
                            flag =true;
                            break;
                        }
                    }
                    if(flag)continue;
                }
                if(v3 instanceof TextView){
                    tv = (TextView)v3;
                    if(map.get(mapTitle[i]) != null) {
                        // Values bound to a TextView must be Strings, because this cast sits
                        // outside any try. The format "text#txtcolor:r,g,b" means
                        // "Hot#txtcolor:255,0,0" shows "Hot" in red.
                        if(((String)map.get(mapTitle[i])).contains("#txtcolor:")){
                            tv.setText(((String)map.get(mapTitle[i])).split("#txtcolor:")[0]);
                            tv.setTextColor(Color.rgb(
                                    Integer.valueOf(((String)map.get(mapTitle[i])).split("#txtcolor:")[1].split(",")[0]).intValue(), 
                                    Integer.valueOf(((String)map.get(mapTitle[i])).split("#txtcolor:")[1].split(",")[1]).intValue(), 
                                    Integer.valueOf(((String)map.get(mapTitle[i])).split("#txtcolor:")[1].split(",")[2]).intValue()
                            ));
                            
                        }else if(((String)map.get(mapTitle[i])).contains("#bgResource:")){
                            
                            tv.setText(((String)map.get(mapTitle[i])).split("#bgResource:")[0]);
                            // For "label#bgResource:123", the text after the marker is parsed as
                            // an integer resource id for the background.
                            tv.setBackgroundResource(Integer.valueOf(((String)map.get(mapTitle[i])).split("#bgResource:")[1]));
                            
                        }else if(((String)map.get(mapTitle[i])).contains("#visible:")){
                            
                            tv.setText(((String)map.get(mapTitle[i])).split("#visible:")[0]);
                            // The suffix must be exactly GONE, INVISIBLE or VISIBLE; any other
                            // value leaves the visibility unchanged.
                            String visiable = ((String)map.get(mapTitle[i])).split("#visible:")[1];
                            if("GONE".equals(visiable)){
                            	tv.setVisibility(View.GONE);
                            }
                            if("INVISIBLE".equals(visiable)){
                            	tv.setVisibility(View.INVISIBLE);
                            }
                            if("VISIBLE".equals(visiable)){
                            	tv.setVisibility(View.VISIBLE);
                            }
                        }else{
                            
                            tv.setText((String) map.get(mapTitle[i]));
                        }
                    }
                }else if(v3 instanceof ImageView){
                    iv = (ImageView)v3;
                    if(map.get(mapTitle[i]) != null) {
                        try {
                            if (map.get(mapTitle[i]) instanceof Bitmap) {
                                iv.setImageBitmap((Bitmap) map.get(mapTitle[i]));
                            }
                            else if (map.get(mapTitle[i]) instanceof Integer) {
                                // An Integer is taken as a drawable resource id; it passes through
                                // toString and parseInt back to the same number.
                                iv.setImageResource(Integer.parseInt(map.get(mapTitle[i]).toString()));
                            }
                            else if (map.get(mapTitle[i]) instanceof String) {
                                if("".equals(map.get(mapTitle[i]))){//判断为空," "带空格表示不为空，且为String类型
                                    
                                }else{
                                    ImageHelp.getImgFromHttp(context,iv,(String) map.get(mapTitle[i]));  
                                }
                            }
                        }catch (Exception e) {
                            Log.e("CustomBaceAdapter", "image设置错误");
                        }
                    }
                }else if(v3 instanceof LinearLayout){
                    ll = (LinearLayout)v3;
                    if(map.get(mapTitle[i]) != null) {
                        try {
                            if(map.get(mapTitle[i]) instanceof String) {
                                // A string must contain "#color:r,g,b", so "#color:240,240,240"
                                // gives a light grey background. A string without the marker fails
                                // the split, lands in the catch and is only logged.
                                ll.setBackgroundColor(Color.rgb(
                                        Integer.valueOf(((String)map.get(mapTitle[i])).split("#color:")[1].split(",")[0]).intValue(), 
                                        Integer.valueOf(((String)map.get(mapTitle[i])).split("#color:")[1].split(",")[1]).intValue(), 
                                        Integer.valueOf(((String)map.get(mapTitle[i])).split("#color:")[1].split(",")[2]).intValue()
                                ));
                            }
                            else {
                                // Any value that is not a String is read through toString as a
                                // background resource id.
                                ll.setBackgroundResource(Integer.parseInt(map.get(mapTitle[i]).toString()));
                            }
                            
                        }catch (Exception e) {
                            Log.e("CustomBaseAdapter", "LinearLayout暂时只支持设置有源背景图或纯背景色,如果设置间隔背景色可忽略此提示");
                        }
                    }
                }
            }
         }
         // Both paths store the row, so every later call for this position reaches the cached
         // branch.
         rowViews.put(position, v);
        return v;
    }
    
    /**
     * Only the array reference is stored. Cached rows apply GONE again on their next getView,
     * which lets this setting reach rows that were already built.
     */
    public void setViewGone (int[] id){
        this.viewGone = id;
    }
    /**
     * Only rows built after this call are affected, because the cached branch never reads
     * viewInvisiable.
     */
    public void setViewInvisiable (int[] id){
        this.viewInvisiable = id;
    }
    
}
