/*
 * Places child SViews at absolute pixel positions taken from each view's frame, then shifts them
 * vertically each time the layout is measured. Every onMeasure pass sets all offsets to zero. It
 * then moves later views by the amount earlier visible views' real heights differ from their frame
 * heights. Next it builds maps of which views overlap or contain which, and pulls siblings up
 * beneath views that are GONE and whose control is set to auto-move. The summed offsets in
 * moveOffsets are written into each child's LayoutParams.y, and onLayout places children at
 * padding plus x and y. The offset passes depend on views being in ascending comparator order,
 * which finishLayout restores.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.comparators.SnappiiViewComparatorAsc;
import com.solrafen.snappii.comparators.SnappiiViewComparatorDesc;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.config.controls.SnappiiFrame;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class ExpandableAbsoluteLayout extends ViewGroup {
   private static final String TAG = ExpandableAbsoluteLayout.class.getSimpleName();
   /**
    * A child whose real height differs from its frame height by this many dp or less does not
    * shift later views in adjustForExpanded.
    */
   private static final int DELTA_DP = 3;

   private static SnappiiViewComparatorAsc sComparator = new SnappiiViewComparatorAsc();
   /**
    * DELTA_DP converted to pixels in init; at a density of 2.0 this is 6.
    */
   private int deltaPx;

   //data
   private HashMap<SView, Double> moveOffsets = new HashMap<SView, Double>();
   /**
    * Only views whose config control has auto-move-if-hidden set are kept here, and
    * adjustForHidden walks them in ascending comparator order.
    */
   private Set<SView> moveControlSet = new TreeSet<SView>(sComparator);
   /**
    * When false, adjustForExpanded does nothing and addView does not re-sort.
    */
   private boolean isAutoLayoutEnabled = true;

   /**
    * Child SViews in the order the offset passes walk them; the order is ascending by comparator
    * after finishLayout.
    */
   private List<SView> views = new ArrayList<SView>();
   /**
    * For each view, the views that overlap it vertically but are neither its children nor its
    * containers; intersectBottom holds the same views sorted in descending order.
    */
   private HashMap<SView, List<SView>> intersectTop = new HashMap<SView, List<SView>>();
   private HashMap<SView, List<SView>> intersectBottom = new HashMap<SView, List<SView>>();
   /**
    * childViews maps a view to the views it encloses vertically and horizontally; parentViews maps
    * a view to the views that enclose it.
    */
   private HashMap<SView, List<SView>> childViews = new HashMap<SView, List<SView>>();
   private HashMap<SView, List<SView>> parentViews = new HashMap<SView, List<SView>>();

   public ExpandableAbsoluteLayout(Context context) {
      super(context);
      init();
   }

   public ExpandableAbsoluteLayout(Context context, AttributeSet attrs) {
      super(context, attrs);
      init();
   }

   public ExpandableAbsoluteLayout(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
      init();
   }

   private void init(){
      DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
      // applyDimension multiplies by the screen density and the cast drops the fraction, so 3dp at
      // density 1.5 gives 4.5 and then 4.
      deltaPx = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DELTA_DP, metrics);
   }

   /**
    * Besides sorting, this resets every offset to zero. getViewTop unboxes the map entry, so a
    * view with no entry would throw.
    */
   public void finishLayout(){
      Collections.sort(views, sComparator);
      clearOffsets();
   }

   private void clearOffsets(){
      moveOffsets.clear();
      for(SView view : views) {
         moveOffsets.put(view, 0.0);
      }
   }

   /**
    * Compares every pair of views using their offset-adjusted tops. Example: current spans 0 to
    * 100. A related view at 20 to 60 is FULLY inside current; it is a child if current's width
    * also covers it, otherwise it only overlaps. A related view at 50 to 150 is PART.
    */
   private void buildIntersectViewsMap(){
      intersectTop.clear();
      intersectBottom.clear();
      SnappiiViewComparatorDesc comparatorDesc = new SnappiiViewComparatorDesc();
      comparatorDesc.setMoveOffsets(moveOffsets);
      for (int i = 0; i< views.size(); i++) {
         SView currentView = views.get(i);
         List<SView> intersectTop = new LinkedList<SView>();
         List<SView> inside = new LinkedList<SView>();
         List<SView> areOn = new LinkedList<SView>();
         for (int j = 0; j < views.size(); j++) {
            SView relatedView = views.get(j);
            if(i!=j){
               switch (getIntersectByHeight(currentView, relatedView)){
                  case FULLY:
                     if(isAreInsideByWidth(currentView, relatedView)){
                        inside.add(relatedView);
                     }else{
                        intersectTop.add(relatedView);
                     }
                     break;
                  // A partly overlapping view counts as a container only when, seen from its side,
                  // it encloses current both by width and by height.
                  case PART:
                     if(isAreInsideByWidth(relatedView, currentView)
                             && TypeIntersect.FULLY.equals(getIntersectByHeight(relatedView, currentView))){
                        areOn.add(relatedView);
                     }else{
                        intersectTop.add(relatedView);
                     }
                     break;
               }

            }
         }
         this.intersectTop.put(currentView, intersectTop);
         childViews.put(currentView, inside);
         parentViews.put(currentView, areOn);
         // The bottom list copies the top list, so both hold the same views. In adjustRelatedFor
         // they therefore yield both a match or neither.
         List<SView> intersectBottom = new LinkedList<SView>(intersectTop);
         Collections.sort(intersectBottom, comparatorDesc);
         this.intersectBottom.put(currentView, intersectBottom);
      }
   }

   public void addView(SView view) {
      addView(view, getChildCount());
   }

   /**
    * A view with no config control is logged and never added. finishLayout runs before the view is
    * appended, so the new view is only placed in sorted order by a later finishLayout call.
    */
   public void addView(SView view, int index) {
      android.view.View v = (android.view.View) view;
      LayoutParams p = buildLayoutParams(view.getFrame());
      SnappiiButton snappiiButton = SnappiiApplication.getConfig().getControlById(view.getControlId());
      if(snappiiButton == null){
         Log.e(TAG, "Control with id " + view.getControlId() + " is not found\nInvalid view " + view.toString());
         return;
      }
      if(snappiiButton.isAutoMoveIfHidden()) {
         moveControlSet.add(view);
      }
      if (isAutoLayoutEnabled) {
         finishLayout();
      }
      views.add(view);
      super.addView(v, index, p);
   }

   /**
    * Frame values are rounded to the nearest pixel, so a top of 10.6 becomes 11.
    */
   private LayoutParams buildLayoutParams(SnappiiFrame frame){
      int width = (int)Math.round(frame.getWidth());
      int height = (int)Math.round(frame.getHeight());
      int top = (int)Math.round(frame.getTop());
      int left = (int)Math.round(frame.getLeft());
      LayoutParams lp = new LayoutParams(width, height, left, top);
      return lp;
   }

   /**
    * Frame top plus the offset collected so far in this measure pass.
    */
   private double getViewTop(SView v){
      double top = v.getFrame().getTop();
      return moveOffsets.get(v) + top;
   }

   private double getViewLeft(SView v){
      return v.getFrame().getLeft();
   }

   private double getViewRight(SView v){
      return getViewLeft(v) + v.getFrame().getWidth();
   }
   /**
    * Uses the child's real LayoutParams height. getViewBottomFrame instead uses the frame height,
    * with negative heights treated as zero.
    */
   private double getViewBottom(SView v){
      android.view.View view = (android.view.View)v;
      return getViewTop(v) + view.getLayoutParams().height;
   }
   private double getViewBottomFrame(SView v){
      double height = 0;
      SnappiiFrame frame = v.getFrame();
      if(frame.getHeight() > 0){
         height = frame.getHeight();
      }
      return getViewTop(v) + height;
   }


   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      // Steps run in a fixed order: offsets are reset, expansion shifts are applied so the overlap
      // maps see shifted tops, hidden-view shifts then build on those maps, and y is written
      // before children are measured.
      clearOffsets();
      adjustForExpanded();
      buildIntersectViewsMap();
      adjustForHidden();
      setLayoutParams();
      measureChildren(widthMeasureSpec, heightMeasureSpec);

      int maxHeight = 0;
      int maxWidth = 0;

      // Find rightmost and bottom-most child
      for (int i = 0; i < getChildCount(); i++) {
         android.view.View child = getChildAt(i);
         if (child.getVisibility() != GONE) {
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            // lp.x and lp.y do not include padding; padding is added once below.
            int childRight = lp.x + child.getMeasuredWidth();
            int childBottom = lp.y + child.getMeasuredHeight();
            maxWidth = Math.max(maxWidth, childRight);
            maxHeight = Math.max(maxHeight, childBottom);
         }
      }

      // Account for padding too
      maxWidth += getPaddingLeft() + getPaddingRight();
      maxHeight += getPaddingTop() + getPaddingBottom();

      // Check against our minimum height
      maxHeight = Math.max(maxHeight, getSuggestedMinimumHeight());

      // Check against our minimum width
      maxWidth = Math.max(maxWidth, getSuggestedMinimumWidth());

      // resolveSizeAndState fits the content size to the parent's measure spec, for example
      // capping it at an AT_MOST limit.
      setMeasuredDimension(resolveSizeAndState(maxWidth, widthMeasureSpec, 0),
              resolveSizeAndState(maxHeight, heightMeasureSpec, 0));
   }

   private void setLayoutParams() {
      for (int i = 0; i < views.size(); i++) {
         SView view = views.get(i);
         android.view.View v = (android.view.View) view;
         LayoutParams lp = (LayoutParams) v.getLayoutParams();
         // A pinned child keeps its own y and ignores all offsets.
         if(!lp.pinned) {
            lp.y = (int)getViewTop(view);
         }
         v.setLayoutParams(lp);
      }
   }

   @Override
   protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
      return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 0);
   }

   @Override
   protected void onLayout(boolean changed, int l, int t, int r, int b) {
      final int count = getChildCount();

      for (int i = 0; i < count; i++) {
         android.view.View child = getChildAt(i);
         if (child.getVisibility() != GONE) {
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int childLeft = getPaddingLeft() + lp.x;
            int childTop = getPaddingTop() + lp.y;
            child.layout(childLeft, childTop,
                    childLeft + child.getMeasuredWidth(),
                    childTop + child.getMeasuredHeight());
         }else{
            // GONE children get an empty rectangle at the origin.
            child.layout(0,0,0,0);
         }
      }
   }


   /**
    * Example: A at top 0 with frame height 50 but real height 80, then B at top 100. The
    * difference of 30 exceeds 6px, so B and every later view get an offset of 30, and B is placed
    * at 130.
    */
   private void adjustForExpanded(){
      if(isAutoLayoutEnabled) {
         double offset = 0;
         for (int i = 0; i < views.size(); i++) {
            SView view  = views.get(i);
            android.view.View v = (android.view.View) view;
            SnappiiFrame frame = view.getFrame();
            double oldOffset = moveOffsets.get(view);
            // The running offset is added before this view's own difference is counted, so a
            // view's height change moves only the views after it.
            oldOffset += offset;
            moveOffsets.put(view, oldOffset);
            // GONE views add no shift, whatever their height.
            if (v.getVisibility() != GONE) {
               double diff = v.getLayoutParams().height - frame.getHeight();
               if (Math.abs(diff) > deltaPx) {
                  offset += diff;
               }
            }
         }
      }
   }

   private void adjustForHidden(){
      for(SView view : moveControlSet){
         android.view.View v = (android.view.View) view;
         if(v.getVisibility() == GONE){
            adjustRelatedFor(view);
         }
      }
   }

   /**
    * Pulls siblings after a hidden view upward. The top shift closes the gap between the hidden
    * view and the nearest usable overlapping view. The bottom shift closes the difference between
    * the bottoms of the hidden view and that view.
    */
   private void adjustRelatedFor(SView view){
      // The parent is the last container in views order. The siblings are that parent's children,
      // or all views when there is no container.
      SView parent = getParentView(view);
      List<SView> childViews = getChildViewsCommonParent(parent);
      List<SView> topIntersect = intersectTop.get(view);
      List<SView> bottomIntersect = intersectBottom.get(view);
      SView topView = !topIntersect.isEmpty() ? getFirstVisibleViewNotIntersectTop(topIntersect, view, childViews)
              : null;
      SView bottomView = !bottomIntersect.isEmpty() ?
              getFirstVisibleViewNotIntersectTop(bottomIntersect, view, childViews) : null;
      double offset, offsetBottom = 0;
      boolean isIncludeBottomOffset = false;
      if(topView == null && bottomView == null){
         // With no usable overlapping neighbour, the shift is the gap to the next sibling.
         SView mainView = getNextView(childViews, view);
         offset = getOffsetForTopView(view, mainView);
      }else{
         offset = getOffsetForTopView(view, topView);
         offsetBottom = getOffsetForBottomView(view, bottomView);
         // If bottomView sorts before the hidden view, the bottom shift applies from the first
         // moved view. Otherwise it starts only after bottomView.
         isIncludeBottomOffset = childViews.indexOf(bottomView) < childViews.indexOf(view);
      }
      if (offset != 0 || offsetBottom!=0){
         // Only siblings after the hidden view move. Their shifts add to the offsets they already
         // have.
         int from = childViews.indexOf(view) + 1;
         for (int i = from; i < childViews.size(); i++) {
            SView currentView = childViews.get(i);
            double newOffset = offset;
            if(isIncludeBottomOffset){
               newOffset+=offsetBottom;
            }
            if(currentView.equals(bottomView)) {
               // The flag is set after newOffset is computed, so bottomView itself gets only the
               // top shift.
               isIncludeBottomOffset = true;
            }
            newOffset += moveOffsets.get(currentView);
            moveOffsets.put(currentView, newOffset);
         }
      }
   }

   private SView getParentView(SView view){
      List<SView> sViewList = parentViews.get(view);
      return !sViewList.isEmpty() ? sViewList.get(sViewList.size()-1) : null;
   }

   private List<SView> getChildViewsCommonParent(SView parent){
      List<SView> viewsList = new ArrayList<SView>();
      if (parent!=null){
         viewsList.addAll(childViews.get(parent));
      }else{
         viewsList.addAll(views);
      }
      return viewsList;
   }

   /**
    * Takes the first view, in list order, that is among the siblings and is either visible or does
    * not contain the hidden view's frame top.
    */
   private SView getFirstVisibleViewNotIntersectTop(List<SView> intersectList, SView hiddenView, List<SView> allViewsPlacedInLayout){
      SView view = null;
      for(SView intersectedView : intersectList){
         android.view.View v = (android.view.View) intersectedView;
         if(v.getVisibility() != GONE || !isIntersectByTop(hiddenView, intersectedView)){
            if(allViewsPlacedInLayout.contains(intersectedView)) {
               view = intersectedView;
               break;
            }
         }
      }
     return view;
   }

   private SView getNextView(List<SView> views, SView view){
      SView nextView = null;
      int index = views.indexOf(view);
      if(index != -1 && index+1 < views.size() ){
         nextView = views.get(index+1);
      }
      return nextView;
   }

   /**
    * Example: hidden top 200, next top 260 gives -60, and later views move up 60. A hidden top of
    * 300 gives +60, which is clamped to 0.
    */
   private double getOffsetForTopView(SView view1, SView view2){
      double offset = 0;
      if (view2 != null) {
         offset = getViewTop(view1) - getViewTop(view2);
         if(!(offset < 0)){
            offset = 0;
         }
      }
      return offset;
   }

   /**
    * Example: bottomView ends at 250 and the hidden view ends at 300, giving -50. Zero or positive
    * results become 0.
    */
   private double getOffsetForBottomView(SView view1, SView view2){
      double offset = 0;
      if (view2 != null) {
         offset = getViewBottom(view2) - getViewBottom(view1);
         if(!(offset < 0)){
            offset = 0;
         }
      }
      return offset;
   }

   /**
    * Uses raw frame tops with no offsets, and negative heights count as zero. Spans 0 to 50 and 50
    * to 80 intersect, since touching edges count.
    */
   private boolean isIntersectByHeight(SnappiiFrame frame1, SnappiiFrame frame2){
      boolean result;
      if(frame1 != null && frame2 != null){
         double height1 = 0;
         double height2 = 0;
         if(frame1.getHeight() > 0){
            height1 = frame1.getHeight();
         }
         if(frame2.getHeight() > 0){
            height2 = frame2.getHeight();
         }
         double l1 = frame1.getTop();
         double h1 = frame1.getTop() + height1;
         double l2 = frame2.getTop();
         double h2 = frame2.getTop() + height2;
         result = (l1 < l2) ? h1 > l2 : l1 <= h2;
      }else{
         result = false;
      }
      return result;
   }

   /**
    * FULLY only when v1 starts strictly above v2 and v2 ends no lower than v1, so equal tops give
    * at most PART. Example: v1 spans 50 to 100 and v2 spans 0 to 60, which is PART.
    */
   private TypeIntersect getIntersectByHeight(SView v1, SView v2){
      TypeIntersect result = TypeIntersect.NOT;
      if(v1 != null && v2 != null){
         if(v1.getFrame() != null && v2.getFrame() != null){
            double l1 = getViewTop(v1);
            double h1 = getViewBottomFrame(v1);
            double l2 = getViewTop(v2);
            double h2 = getViewBottomFrame(v2);
            result = (l1 < l2) ? (h2 <= h1 ? TypeIntersect.FULLY : (l2 <= h1 ? TypeIntersect.PART : TypeIntersect.NOT))
                    : (l1 <= h2 ? TypeIntersect.PART : TypeIntersect.NOT);
         }
      }
      return result;
   }

   /**
    * True when v1's horizontal span covers v2's, with shared edges included.
    */
   private boolean isAreInsideByWidth(SView v1, SView v2){
      boolean result = false;
      if(v1!=null && v2!=null && v1.getFrame() != null && v2.getFrame() != null){
         double l1 = getViewLeft(v1);
         double r1 = getViewRight(v1);
         double l2 = getViewLeft(v2);
         double r2 = getViewRight(v2);
         if(l1<=l2 && r2<=r1){
            result = true;
         }
      }
      return result;
   }

   /**
    * True when first's frame top lies in [top, bottom) of second's frame, without offsets.
    */
   private boolean isIntersectByTop(SView first, SView second){
      boolean result;
      if(first != null && second != null){
         SnappiiFrame frame1 = first.getFrame();
         SnappiiFrame frame2 = second.getFrame();
         if(frame1 != null && frame2 != null){
            double height2 = 0;
            if(frame2.getHeight() > 0){
               height2 = frame2.getHeight();
            }
            double l1 = frame1.getTop();
            double l2 = frame2.getTop();
            double h2 = frame2.getTop() + height2;
            result = l1 >= l2 && l1 < h2;
         }else{
            result = false;
         }
      }else{
         result = false;
      }
      return result;
   }

   private boolean isIntersectByHeight(SView v1, SView v2){
      boolean result = false;
      if(v1!=null && v2!=null){
         result = isIntersectByHeight(v1.getFrame(), v2.getFrame());
      }
      return result;
   }

   @Override
   protected boolean checkLayoutParams(final ViewGroup.LayoutParams p) {
      return p instanceof LayoutParams;
   }

   @Override
   protected ViewGroup.LayoutParams generateLayoutParams(final ViewGroup.LayoutParams p) {
      // Only width and height are carried over, so x and y start at 0.
      return new LayoutParams(p);
   }

   @Override
   public boolean shouldDelayChildPressedState(){
      return false;
   }
   /**
    * Besides setting the flag, this re-sorts the views, resets offsets and asks for a new measure
    * pass.
    */
   public void enableAutoLayout(){
      isAutoLayoutEnabled = true;
      if(isAutoLayoutEnabled){
         finishLayout();
         requestLayout();
      }
   }

   public void disableAutoLayout(){
      isAutoLayoutEnabled = false;
   }

   /**
    * Returns the internal list itself, so changes made by the caller affect later layout passes.
    */
   public List<SView> getSViews(){
      return views;
   }

//internal classes
   public static class LayoutParams extends ViewGroup.LayoutParams {
      public int x;
      public int y;
      /**
       * When true, setLayoutParams leaves y unchanged.
       */
      public boolean pinned = false;

      public LayoutParams(int width, int height, int x, int y, boolean pinned) {
         super(width, height);
         this.x = x;
         this.y = y;
         this.pinned = pinned;
      }

      public LayoutParams(ViewGroup.LayoutParams source) {
         super(source);
      }

      public LayoutParams(int width, int height, int x, int y) {
         this(width, height, x, y, false);
      }

   }

   /**
    * Result of getIntersectByHeight, seen from the first view.
    */
   private static enum TypeIntersect{
      FULLY, PART, NOT
   }
}
