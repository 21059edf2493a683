// Stand-in for the Qnext client's skin engine: skin combo box whose items carry int values.
package com.qnext.skin;

import javax.swing.JComboBox;
import javax.swing.JComponent;

public class InstanceComboBox extends JComboBox implements InstanceQuery
{
   public JComponent getBaseComponent()
   {
      return this;
   }

   void addFrameItem(int value, String text)
   {
      addItem(new Item(value, text));
   }

   private Item findItem(int value)
   {
      for (int i = 0; i < getItemCount(); i++) {
         if (((Item)getItemAt(i)).value == value) {
            return (Item)getItemAt(i);
         }
      }
      return null;
   }

   public int getFrameItemSelected(int defaultValue)
   {
      Item item = (Item)getSelectedItem();
      return item != null ? item.value : defaultValue;
   }

   public void removeFrameItem(int value)
   {
      Item item = findItem(value);
      if (item != null) {
         removeItem(item);
      }
   }

   public void setFrameItemSelected(int value)
   {
      Item item = findItem(value);
      if (item != null) {
         setSelectedItem(item);
      }
   }

   private static class Item
   {
      int value;
      String text;

      Item(int value, String text)
      {
         this.value = value;
         this.text = text;
      }

      public String toString()
      {
         return text;
      }
   }
}
