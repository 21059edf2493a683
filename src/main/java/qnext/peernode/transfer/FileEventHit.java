package qnext.peernode.transfer;

import com.qnext.skin.label.HyperReference;

import java.awt.Point;

/**
 * Holds a file event together with its index, screen location and link.
 */
public final class FileEventHit {
   public int index;
   public FileEvent event;
   public Point location;
   public HyperReference link;
   public boolean selected = false;

   protected FileEventHit(int index, FileEvent event, Point location, HyperReference link) {
      this.index = index;
      this.event = event;
      this.location = location;
      this.link = link;
   }
}
