package welvavex;

import java.awt.EventQueue;
import java.awt.datatransfer.Transferable;
import java.net.URL;

import javax.jnlp.BasicService;
import javax.jnlp.ClipboardService;
import javax.jnlp.ServiceManager;

/** WelvaVex Web Start version of functions.
 * Compiled with WebStart jars - Basic Service and clipboard
 */
public class WelvaVexWS extends WelvaVex {
   
   /** Start the program 
    * @param args command line arguments (unused)
    */
   public static void main(String args[])
   {
      // The frame is created on the AWT event thread.
      EventQueue.invokeLater(new Runnable(){
         public void run(){new WelvaVexWS();}
      });
   }
   
   public boolean openURLWithBrowser(String url) {
      // Any failure, including a missing JNLP service when not run under Web Start, returns false
      // instead of throwing.
      try {
         BasicService bs = (BasicService)ServiceManager.lookup(BasicServiceCN);
         return bs.showDocument(new URL(url));
      }
      catch (Exception e2){}
      return false; // unable to start browser.
   }

   public boolean openURLWithBrowser(URL url) {
      try {
         BasicService bs = (BasicService)ServiceManager.lookup(BasicServiceCN);
         return bs.showDocument(url);
      }
      catch (Exception e2){}
      return false; // unable to start browser.
   }

   /**
    * Unlike opening a URL, a missing clipboard service throws to the caller.
    */
   public Transferable getClipboardContents() throws Exception {
      ClipboardService cbs = (ClipboardService) ServiceManager.lookup(ClipboardServiceCN);
      return cbs.getContents();
   }
   public void setClipboardContents(Transferable content) throws Exception {
      ClipboardService cbs = (ClipboardService) ServiceManager.lookup(ClipboardServiceCN);
      cbs.setContents(content);
   }

   static final String BasicServiceCN = "javax.jnlp.BasicService";
   static final String ClipboardServiceCN = "javax.jnlp.ClipboardService";
}
