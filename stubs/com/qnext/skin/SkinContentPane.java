// Stand-in for the Qnext client's skin engine: the content pane of a skin frame; builds the components of a <frame>.
package com.qnext.skin;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SkinContentPane extends JPanel
{
   private Window window;
   private Hashtable components = new Hashtable();

   SkinContentPane(Window window)
   {
      super(new BorderLayout(4, 4));
      this.window = window;
   }

   public InstanceQuery findComponent(String componentId)
   {
      return (InstanceQuery)components.get(componentId);
   }

   public InstanceQuery findComponent(String componentId, Class componentClass)
   {
      Object c = components.get(componentId);
      return componentClass.isInstance(c) ? (InstanceQuery)c : null;
   }

   public void resizeComponents(Component c)
   {
      c.invalidate();
      Window w = SwingUtilities.getWindowAncestor(c);
      if (w != null) {
         w.validate();
      }
      c.repaint();
   }

   public void setTitle(String title)
   {
      if (window instanceof Frame) {
         ((Frame)window).setTitle(title);
      } else if (window instanceof Dialog) {
         ((Dialog)window).setTitle(title);
      }
   }

   /** Builds the components of skin frame frameId into this pane; actions go to callback. */
   void build(Skin skin, String frameId, ApplicationCallback callback) throws Exception
   {
      Element frame = skin.getFrameElement(frameId);
      if (frame == null) {
         throw new IllegalArgumentException("no skin frame " + frameId);
      }
      setTitle(frame.getAttribute("title"));
      setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
      addChildren(this, frame, callback);
   }

   private void addChildren(Container parent, Element e, ApplicationCallback callback)
   {
      for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
         if (n instanceof Element) {
            Element child = (Element)n;
            Component c = create(child, callback);
            String at = child.getAttribute("at");
            if (!(parent.getLayout() instanceof BorderLayout)) {
               parent.add(c);
            } else if (at.length() == 0) {
               parent.add(c, BorderLayout.CENTER);
            } else {
               parent.add(c, at.substring(0, 1).toUpperCase() + at.substring(1).toLowerCase());
            }
         }
      }
   }

   /** One component; a table comes back inside its scroll pane. */
   private Component create(Element e, ApplicationCallback callback)
   {
      String tag = e.getTagName(), text = e.getAttribute("text");
      JComponent c;
      Component view = null;
      if (tag.equals("panel")) {
         InstancePanel p = new InstancePanel();
         String layout = e.getAttribute("layout");
         if (layout.equals("border")) {
            p.setLayout(new BorderLayout(4, 4));
         } else if (layout.equals("grid")) {
            p.setLayout(new GridLayout(0, 1, 2, 2));
         } else {
            p.setLayout(new FlowLayout(FlowLayout.LEFT, 4, 2));
         }
         addChildren(p, e, callback);
         c = p;
      } else if (tag.equals("table")) {
         c = new InstanceTable();
         InstanceScrollPane pane = new InstanceScrollPane();
         pane.setViewportView(c);
         view = pane;
      } else if (tag.equals("button")) {
         c = new InstanceButton();
         ((AbstractButton)c).setText(text);
      } else if (tag.equals("checkbox")) {
         c = new InstanceCheckBox();
         ((AbstractButton)c).setText(text);
      } else if (tag.equals("label")) {
         c = new InstanceLabel();
         ((InstanceLabel)c).setText(text);
      } else if (tag.equals("textfield")) {
         InstanceTextField f = new InstanceTextField();
         f.setText(text);
         if (e.hasAttribute("columns")) {
            f.setColumns(Integer.parseInt(e.getAttribute("columns")));
         }
         c = f;
      } else if (tag.equals("combobox")) {
         InstanceComboBox box = new InstanceComboBox();
         for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
               Element item = (Element)n;
               box.addFrameItem(Integer.parseInt(item.getAttribute("value")), item.getTextContent());
            }
         }
         c = box;
      } else {
         throw new IllegalArgumentException("unknown skin component <" + tag + ">");
      }
      if (e.hasAttribute("id")) {
         components.put(e.getAttribute("id"), c);
      }
      if (e.hasAttribute("action")) {
         bindAction((InstanceQuery)c, e.getAttribute("action").trim().split("\\s+"), callback);
      }
      return view != null ? view : c;
   }

   private void bindAction(final InstanceQuery c, final String[] tokens, final ApplicationCallback callback)
   {
      ActionListener l = new ActionListener()
      {
         public void actionPerformed(ActionEvent ev)
         {
            callback.parseAction(c, tokens, tokens.length);
            if (tokens[0].equals("close") && window != null) {
               window.setVisible(false);
            }
         }
      };
      if (c instanceof AbstractButton) {
         ((AbstractButton)c).addActionListener(l);
      } else {
         ((JComboBox)c).addActionListener(l);
      }
   }
}
