package se.fenlelia.habanero.migration.samples;

import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

import se.fenlelia.habanero.migration.Revision;
import se.fenlelia.habanero.migration.util.GENERATE;

/**
 * The form that shows the tool's revision information.
 */
public class GenInfo extends GENERATE {

	public GenInfo() {
	}

	@Override
	public String getFormName() {
		return "1:Info";
	}

	@Override
	public void form(JPanel pane) {
		// Zero rows with two columns puts each label and its value on one row, so a new pair needs
		// only two more adds.
		pane.setLayout(new GridLayout(0, 2));
		pane.add(new JLabel("Tag"));
		pane.add(new JLabel(Revision.getTag()));
		pane.add(new JLabel("Revision"));
		pane.add(new JLabel(Revision.getRevision()));
		pane.add(new JLabel("Build time"));
		pane.add(new JLabel(Revision.getBuildtime()));
	}
}
