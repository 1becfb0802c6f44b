/*
 * Loads the generator classes named in a fixed list by reflection and creates each through its
 * no-argument constructor. The base form methods do nothing, and getFormName returns null.
 */
package se.fenlelia.habanero.migration.util;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

public class GENERATE {

	private final static String[] generators = { "se.fenlelia.habanero.migration.samples.GenInfo" };

	public String getFormName() {
		return null;
	}

	public void form(JPanel pane) {

	}

	public void form(JPanel pane, GENERATE[] gens) {

	}

	public static GENERATE[] getGenerators() throws Exception {
		List<GENERATE> gens = new ArrayList<GENERATE>();
		for (int i = 0; i < generators.length; i++) {
			// Class.forName throws rather than returning null, so a missing class ends the whole
			// call.
			Class<GENERATE> cl = (Class<GENERATE>) Class.forName(generators[i]);
			if (cl != null) {
				GENERATE gen = cl.newInstance();
				gens.add(gen);
			}
		}
		return gens.toArray(new GENERATE[0]);
	}

}
