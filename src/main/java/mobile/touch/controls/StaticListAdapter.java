/*
 * Supplies StaticList with its item views by calling getView for each position.
 */
package mobile.touch.controls;

import android.view.View;

import java.util.ArrayList;

public abstract class StaticListAdapter
 {
     public abstract View getView(int position) throws Exception;
     public abstract int getCount();
     public abstract Object getItem(int i);

     /**
      * getView is called eagerly for positions 0 to count-1 in order. A count of 0 returns an
      * empty list, and any exception from getView propagates with no partial list returned.
      */
     public ArrayList<View>  createViews() throws Exception
     {
         ArrayList<View> viewArray = new ArrayList<View>();
         int count = this.getCount();

         for (int i = 0; i < count; i++)
         {
             viewArray.add(this.getView(i));
         }

         return viewArray;
     }
}
