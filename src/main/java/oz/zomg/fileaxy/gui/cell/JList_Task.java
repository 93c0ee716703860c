/*
 * Lists Taskable items as bold labels with a close icon; a finished task's label is drawn
 * disabled. A task counts as enabled only until it is done. Choices go through the consumer given
 * to the superclass.
 */
package oz.zomg.fileaxy.gui.cell;

import java.awt.Component;
import java.util.function.Consumer;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

import oz.zomg.fileaxy._common.gui.cell.AJList;
import oz.zomg.fileaxy._common.gui.factory.ComponentStubFactory;
import oz.zomg.fileaxy._common.service.Tasklette;
import oz.zomg.fileaxy.core.Constants;

public class JList_Task
      extends AJList<Tasklette.Taskable> {

   private static final ListCellRenderer _CELL_RENDER_COMPONENT = new DefaultListCellRenderer();

   //----------------------------------------------------------------------------------CONS
   
   public JList_Task(Tasklette.Taskable[] tasks, Consumer<Tasklette.Taskable> taskConsumer) {
      super(null, tasks, taskConsumer);

      setFont(Constants.FONT_SANS_12_BOLD);
      // This foreground applies to the whole list, and the shared renderer picks it up for
      // unselected rows.
      setForeground(Constants.COLOR_UNSYNCHED);
   }

   @Override public boolean provideIsEnabled(Tasklette.Taskable task) {
      return !task.isDone();
   }

   @Override
   public Component getListCellRendererComponent(JList<? extends Tasklette.Taskable> list, Tasklette.Taskable task, int index, boolean isSelected, boolean cellHasFocus) {
      if(task != null) {
         // The shared DefaultListCellRenderer takes the label text from the task's toString.
         final Component comp = _CELL_RENDER_COMPONENT.getListCellRendererComponent(list,
                                                task, index, isSelected, cellHasFocus);
         final JLabel label = (JLabel) comp;

         label.setIcon(Constants.ICON_CLOSE);
         // A done task's label draws greyed, but the close icon is still set.
         label.setEnabled(provideIsEnabled(task));

         return comp;
      }

      // A null element renders as a stub component.
      return ComponentStubFactory.create();
   }
}
