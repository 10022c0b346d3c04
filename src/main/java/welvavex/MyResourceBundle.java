/*
 * Merges two ResourceBundles. Lookups try the child first and fall back to the parent given to
 * setParent, and getKeys merges the keys of both. The child can be swapped later while the parent
 * stays fixed.
 */
package welvavex;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

public class MyResourceBundle extends ResourceBundle
  {
   /***** Object Variables *****/
   private ResourceBundle childBundle;

   /***** Constructors *****/

   /* Initialize with child bundle and parent bundle */
   public MyResourceBundle(ResourceBundle child, ResourceBundle parent)
     {
      childBundle = child;
      setParent(parent);
     }

   /* Get Object Keys */
   public Enumeration getKeys()
     {
      if (parent == null)
        return childBundle.getKeys();
      // The LinkedHashSet keeps the child's keys first and drops duplicates when the parent's keys
      // are added, so child {a,b} and parent {b,c} give a, b, c.
      Set<String> keys = new LinkedHashSet<String>(Collections.list(childBundle.getKeys()));
      keys.addAll(Collections.list(parent.getKeys()));
      return Collections.enumeration(keys);
     }

   /* Get Object Value By Key */
   public Object handleGetObject(String key)
     {
      try
        {
         return childBundle.getObject(key);
        }
      catch (MissingResourceException ex)
        {
         // Returning null tells the base ResourceBundle lookup that the key is missing here,
         // instead of throwing.
         if (parent == null)
           return null;

         try
           {
            return parent.getObject(key);
           }
         catch (MissingResourceException ex2)
           {
            return null;
           }
        }
     }

   /* Get Current Locale */
   public Locale getLocale()
     {
      return childBundle.getLocale();
     }

   /* Get Child */
   public ResourceBundle getChild()
     {
      return childBundle;
     }

   /* Set New Child */
   public void setChild(ResourceBundle newChild)
     {
      // Later lookups, getKeys and getLocale use the new child, and the parent is unchanged.
      childBundle = newChild;
     }
  }
