/*
 * Reads panel definitions from the panels XML resource into a map keyed by tag name, then turns
 * those definitions into PanelLayout views placed as children of the workspace. addPanel and
 * remove change both the workspace and the stored item records, and shift the stored items on
 * other screens to match. bindPanels only creates views for records that are already stored, in
 * screen order, and reports each new view to the bound listener. Panel views are found again by
 * scanning the workspace children for a PanelLayout whose tag name matches, and the first match
 * wins.
 */
package com.tellerix.launcher;

import android.content.Context;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tellerix.soho.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PanelManager {

    /**
     * Called from createAndBind only, and only after a view that did not exist before has been
     * added during binding. It is not called when addPanel creates a view.
     */
    public interface OnPanelBoundListener {
        void onPanelBound(String tagName);
    }

    private static final String TAG = PanelManager.class.getSimpleName();

    /**
     * Name of the root element. loadPanelData reads panel elements until this element's end tag.
     */
    static final String TAG_PANELS = "panels";
    /**
     * Element names are compared with this ignoring case, so "Panel" and "PANEL" also count as
     * panel entries.
     */
    static final String TAG_PANEL = "panel";

    /**
     * Template copied by addPanelToDatabase for every newly stored panel: a desktop item at cell
     * 0,0 spanning 4 by 4 cells. Only screen and tagName are overwritten on the copy.
     */
    static final PanelInfo sDefaultPanelInfo;

    static {
        sDefaultPanelInfo = new PanelInfo();
        sDefaultPanelInfo.itemType = LauncherModel.ITEM_TYPE_PANEL;
        sDefaultPanelInfo.container = LauncherModel.CONTAINER_DESKTOP;
        sDefaultPanelInfo.cellX = 0;
        sDefaultPanelInfo.cellY = 0;
        sDefaultPanelInfo.spanX = 4;
        sDefaultPanelInfo.spanY = 4;
    }

    /**
     * Filled once by the constructor. A second panel element with the same tag replaces the
     * earlier entry, because HashMap.put overwrites it.
     */
    private Map<String, Panel> panels = new HashMap<String, Panel>();

    /**
     * One parsed panel definition. loadPanelData rejects an entry unless layout, tagName, title
     * and icon are all present.
     */
    class Panel {
        Drawable icon;
        int layout;
        String tagName;
        String title;
    }

    private LayoutInflater mLayoutInflater;
    private Context mContext;
    private Workspace mWorkspace;
    private LauncherAnalytics mAnalytics;

    private OnPanelBoundListener mOnPanelBoundListener;
    
    /**
     * Parses the panel definitions right away. An incomplete panel entry makes this constructor
     * throw IllegalArgumentException.
     */
    public PanelManager(Context launcher, Workspace workspace, LauncherAnalytics analytics) {
        mContext = launcher;
        mWorkspace = workspace;
        mAnalytics = analytics;
        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        loadPanelData();
    }
    
    private void loadPanelData() {
        XmlResourceParser parser = mContext.getResources().getXml(R.xml.panels);
        AttributeSet attrs = Xml.asAttributeSet(parser);
        try {
            XmlUtils.beginDocument(parser, TAG_PANELS);
            // Depth of the root element. An end tag at this depth or above marks the end of the
            // panel list.
            final int depth = parser.getDepth();
            for (;;) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.END_TAG && 
                        parser.getDepth() <= depth) {
                    break;
                } else if (eventType == XmlPullParser.END_DOCUMENT) {
                    break;
                }
                
                // Text, end tags of child elements and similar events are skipped. Only start tags
                // are looked at.
                if (eventType != XmlPullParser.START_TAG) {
                    continue;
                }
                
                // A start tag with another name is skipped, but the loop keeps reading past it, so
                // panel elements nested inside it are still parsed.
                if (!(parser.getName().equalsIgnoreCase(TAG_PANEL))) {
                    continue;
                }
                
                Panel panel = new Panel();
                
                // attrs is backed by the parser, so this reads the attributes of the panel element
                // the parser is currently on.
                TypedArray a = mContext.obtainStyledAttributes(
                        attrs, R.styleable.Panel);
                panel.layout = a.getResourceId(R.styleable.Panel_layout, -1);
                panel.tagName = a.getString(R.styleable.Panel_tagName);
                panel.title =  a.getString(R.styleable.Panel_title);
                panel.icon = a.getDrawable(R.styleable.Panel_icon);
                a.recycle();
                
                // A missing layout shows up as -1, the default passed to getResourceId. The thrown
                // exception is not one of the types caught below, so it leaves the constructor,
                // while finally still closes the parser.
                if (panel.layout == -1 || panel.tagName == null
                        || panel.title == null || panel.icon == null) {
                    if (panel.tagName != null)
                      throw new IllegalArgumentException("panel " + panel.tagName 
                              + " is not defined properly in panels.xml");
                    else
                      throw new IllegalArgumentException("panels.xml is not defined properly");
                }
                
                panels.put(panel.tagName, panel);
            }
        } catch (XmlPullParserException e) {
            // Malformed XML or a read failure is only logged. Panels parsed before the error stay
            // in the map.
            Log.w(TAG, "Got exception parsing panels.", e);
        } catch (IOException e) {
            Log.w(TAG, "Got exception parsing panels.", e);            
        } finally {
            parser.close();
        }
    }

    boolean isPanelInWorkspace(String tagName) {
        PanelLayout panelView = getPanelView(tagName);
        return panelView != null;
    }

    int getLocation(String tagName) {
        PanelInfo p = getPanelInfo(tagName);
        // Returns the screen stored in the record, or -1 when no record exists for this tag.
        return p == null ? PanelInfo.SCREEN_LOCATION_NONE : p.screen;
    }

    private PanelInfo getPanelInfo(String tagName) {
        PanelInfo p = null;

        p = LauncherModel.getPanelInfos(tagName);

        return p;
    }

    /**
     * Shared by every PanelManager instance. Because it is pre-incremented, the first id handed
     * out is 1.
     */
    static int panelViewID = 0;

    /**
     * The record is deleted and later screens are shifted down only when a live view was actually
     * found and removed. A record without a view is left in place.
     */
    void remove(String tagName) {
        PanelInfo p = getPanelInfo(tagName);

        if (null != p) {
            boolean removeFromWorkspc = removeFromWorkspace(p.tagName);

            // only remove it from database if it is on the workspace
            if (removeFromWorkspc) {
                // The screen is read before the record is deleted, so the shift uses the panel's
                // old position.
                int screen = p.screen;
                LauncherModel.deleteItemFromDatabase(mContext, p);
                LauncherModel.decreaseNextScreensItemsValueInDatabase(mContext, screen);
            }
        }

    }

    /**
     * Does nothing if a view with this tag already exists. Otherwise the view is created, items on
     * later screens are shifted up, and then the new record is written. The database is updated
     * even if tagName has no definition and create adds no view.
     */
    void addPanel(int screen, String tagName) {
        if (!isPanelInWorkspace(tagName)) {
            create(screen, tagName);

            // save it in the database for later retrieval of the model
            LauncherModel.increaseNextScreensItemsValueInDatabase(mContext, screen);
            addPanelToDatabase(screen, tagName);
        }
    }

    private void addPanelToDatabase(int screen, String tagName) {
        // put it in the database
        PanelInfo panel = new PanelInfo(sDefaultPanelInfo);
        // The copy keeps the template's container and cells. Only screen and tag differ per panel.
        panel.screen = screen;
        panel.tagName = tagName;
        LauncherModel.addItemToDatabase(mContext, panel, panel.container,
                panel.screen, panel.cellX, panel.cellY, false);
    }
    
    /**
     * This method is used to bind panels that are currently already existed in
     * workspace
     * 
     * @param panelInfos
     */
    void bindPanels(ArrayList<PanelInfo> panelInfos) {
        
        // sort it by its screen position
        Collections.sort(panelInfos, new Comparator<PanelInfo>() {

            // Sorts in ascending screen order, so views are inserted at lower indices first. For
            // example, records on screens 3 and 1 are bound as 1, then 3. Subtraction is safe for
            // ordinary screen indices.
            @Override
            public int compare(PanelInfo lhs, PanelInfo rhs) {

                return lhs.screen - rhs.screen;
            }
        });
        for (PanelInfo panelInfo : panelInfos) {
            // Stored records whose tag is no longer defined in the panels XML are skipped, and no
            // view is created for them.
            Panel panel = panels.get(panelInfo.tagName);
            if (panel != null)
                createAndBind(panelInfo.screen, panel.tagName, panel.layout);
        }
    }

    /**
     * Used by addPanel. It places the view through addViewAndUpdateDefault and does not notify the
     * listener. An unknown tag is ignored silently.
     */
    private void create(int screen, String tagName) {
        final Panel panel = panels.get(tagName);
        if (panel != null) {
            PanelLayout panelView = createPanelView(panel.tagName,
                    panel.layout);
            // this panel will be tightly close and bound to our workspace
            addToWorkSpace(panelView, screen, false);            
        }
    }

    /**
     * Does nothing if a view with this tag is already in the workspace. This keeps rebinding from
     * adding a duplicate or firing the listener again.
     */
    private void createAndBind(int screen, String tagName, int layoutId) {
        Log.d(TAG, "binding panel " + tagName);
        PanelLayout panelView = getPanelView(tagName);
        if (panelView == null) {
            panelView = createPanelView(tagName, layoutId);
            addToWorkSpace(panelView, screen, true);
            // notify any interested party that a panel has been created / bound
            if (mOnPanelBoundListener != null) {
                mOnPanelBoundListener.onPanelBound(tagName);                
            }
        }
    }

    private PanelLayout createPanelView(String tagName, int layoutId) {
        // The view is inflated with no parent. The layout's root element must be a PanelLayout, or
        // this cast throws ClassCastException.
        PanelLayout panelView = (PanelLayout) mLayoutInflater.inflate(layoutId, null);
        panelView.setAnalytics(mAnalytics);
        
        // inflate view needs to set id, which is required to help it to
        // survive a rotation configuration change otherwise
        if (panelView.getId() == View.NO_ID) {
            // An id is assigned only when the layout did not declare one, so ids declared in the
            // layout are kept.
            panelView.setId(++panelViewID);
        }
        panelView.setTagName(tagName);
        return panelView;
    }

    /**
     * The panel fills the page in both directions. bind chooses a plain addView during binding,
     * and addViewAndUpdateDefault for user-added panels.
     */
    private void addToWorkSpace(PanelLayout panelView, int screen, boolean bind) {
        ViewGroup.LayoutParams p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        if (bind) {
            mWorkspace.addView(panelView, screen, p);
        } else {
            mWorkspace.addViewAndUpdateDefault(panelView, screen, p);
        }
        panelView.onAddedToWorkspace();
        mWorkspace.postInvalidate();
    }

    public void setOnPanelBoundListener(OnPanelBoundListener l) {
        this.mOnPanelBoundListener = l;
    }

    /**
     * Returns whether a view was found. remove uses this to decide whether to touch the database.
     * The panel's callback runs after removeViewAt has detached it.
     */
    private boolean removeFromWorkspace(String tagName) {
        PanelLayout panelView = getPanelView(tagName);
        if (panelView != null) {
            mWorkspace.removeViewAt(mWorkspace.indexOfChild(panelView));
            panelView.onRemovedFromWorkspace();
            return true;
        }
        return false;
    }

    /**
     * A linear scan over all workspace children that returns the first PanelLayout whose tag
     * matches. tagName must not be null, because equals is called on it.
     */
    PanelLayout getPanelView(String tagName) {
        PanelLayout panelView = null;
        int childCount = mWorkspace.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View pv = mWorkspace.getChildAt(i);
            if (pv != null) {
                if (pv instanceof PanelLayout) {
                    if (tagName.equals(((PanelLayout) pv).getTagName())) {
                        panelView = (PanelLayout) pv;
                        break;
                    }
                }
            }
        }
        return panelView;
    }
    
    /**
     * Restore the default feed to its default state.
     */
    void restoreDefaultPanelToDefaultState() {
        // Acts only when the child at the default page index is a PanelLayout. Any other child, or
        // a missing one, is left alone.
        View pv = mWorkspace.getChildAt(mWorkspace.getDefaultPage());
        if (pv != null) {
            if (pv instanceof PanelLayout) {
                // restore to default state
                ((PanelLayout) pv).restoreToDefaultState();
            }
        }
    }

    /**
     * Notifies this feed that the user updated preferences for it.
     */
    void panelPreferencesUpdated(String tagName) {
        PanelLayout panelView = getPanelView(tagName);
        if (panelView != null) {            
            panelView.onPreferencesUpdated();
        }       
    }

    /**
     * Checks if the specified index of a workspace holds a panel view
     */
    boolean isPanelView(int screen) {
        // The null check is redundant with instanceof, since instanceof is false for null.
        View view = mWorkspace.getChildAt(screen);
        return view != null && view instanceof PanelLayout;
    }
    
    List<Panel> getAllAvailablePanels(){
        // Returns a new list, so callers can change it without touching the map. Its order follows
        // HashMap iteration and is not defined.
        return new ArrayList<PanelManager.Panel>(panels.values());
    }
}
