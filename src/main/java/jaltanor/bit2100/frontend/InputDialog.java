/*
 * Shows a modal OK/Cancel prompt containing a label and an editable combo box filled with the
 * options. It returns whether OK was pressed and the editor's text at that moment, which may be
 * typed and not one of the options. On Cancel or close, Ok is false and Selection is null.
 */
package jaltanor.bit2100.frontend;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.text.JTextComponent;

public final class InputDialog
{
	public static class DialogResult
	{
		public boolean Ok;
		public String Selection;
	}
	
	private InputDialog()
	{
		
	}
	
	public static DialogResult showDialog(JFrame owner, String title, String text, String[] options)
	{				
		JLabel label = new JLabel(text);
		
		JComboBox<String> comboBox = new JComboBox<String>();
		comboBox.setEditable(true);
		
		for (String option : options)
		{
			comboBox.addItem(option);
		}
		
		// Preselects the first option when there is one; an empty array leaves the editor blank.
		if (comboBox.getItemCount() > 0)
		{
			comboBox.setSelectedIndex(0);
		}
		
		comboBox.getEditor().selectAll();
		
		int selectedOption = JOptionPane.showConfirmDialog(owner, new JComponent[] { label, comboBox }, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		
		DialogResult result = new DialogResult(); 
				
		if (selectedOption == JOptionPane.OK_OPTION)
		{				
			result.Ok = true;
			result.Selection = ((JTextComponent)comboBox.getEditor().getEditorComponent()).getText();
		}
		else
		{
			result.Ok = false;
			result.Selection = null;
		}
		
		return result;
	}
}
