package com.talrorel.ui;

import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.KeyListener;
import java.text.ParseException;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * An int field with up and down arrows, kept between a minimum and a maximum.
 */
public class Spinner extends JPanel {

  private final JSpinner spinner;

  public Spinner(final int value, final int min, final int max) {
    super(new GridLayout(1, 1));
    spinner = new JSpinner(new SpinnerNumberModel(value, min, max, 1));
    add(spinner);
  }

  private JComponent getField() {
    return ((JSpinner.DefaultEditor) spinner.getEditor()).getTextField();
  }

  // Takes in a value typed into the field but not yet committed; a bad one leaves the last good.
  public int getValue() {
    try {
      spinner.commitEdit();
    } catch (ParseException e) {
      // The model keeps its last good value.
    }
    return ((Number) spinner.getValue()).intValue();
  }

  public void setValue(final int value) {
    spinner.setValue(value);
  }

  @Override
  public void setFont(final Font font) {
    super.setFont(font);
    // The superclass constructor sets the font before the field exists.
    if (spinner != null) {
      getField().setFont(font);
    }
  }

  @Override
  public synchronized void addKeyListener(final KeyListener listener) {
    getField().addKeyListener(listener);
  }

  @Override
  public void setEnabled(final boolean enabled) {
    super.setEnabled(enabled);
    spinner.setEnabled(enabled);
  }
}
