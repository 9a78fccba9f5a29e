/*
 * Holds a set of encoder settings given at construction, exposes them through getters and setters,
 * and builds an AWT panel with one row per setting on demand. Each slider, checkbox or text field
 * is tied to its setter by name through reflection, using one of three listener inner classes.
 * When a widget changes, its listener calls that setter on the owning control and writes the
 * returned value back into the widget, so the widget shows the value the control kept. Quality and
 * complexity live in the range 0 to 1 but appear on sliders running 0 to 100.
 */
package com.garmerel.media.control;

import com.garmerel.util.Trace;
import com.sun.media.ui.SliderComp;
import com.sun.media.ui.TextComp;

import java.awt.Checkbox;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.lang.reflect.Method;

import javax.media.Codec;

public class CodecEncoderControl implements EncoderControl {

	Codec codec;

	/**
	 * Lower and upper quality bounds in the range 0 to 1; each setter clamps its bound against the
	 * other stored bound.
	 */
	protected float minQuality;
	protected float maxQuality;
	protected boolean bitRateShaping;
	protected float minFrameRate;
	protected boolean cpuLoadMgt;
	protected boolean errorResilience;
	protected boolean keyFrameIncremental;
	protected boolean compatibility;
	protected boolean adaptiveQuantization;
	protected boolean trellisQuantization;
	protected boolean rateDistortionQP;
	protected boolean rateDistortionCBP;
				
	/**
	 * Complexity in the range 0 to 1 once set through setComplexity; shown on a 0 to 100 slider.
	 */
	protected float complexity;
	
	// Controls
	boolean controlsEnabled;
	/**
	 * Built on the first getControlComponent call and reused after that; stays null if building
	 * fails.
	 */
	Component controlComponent = null;
	
	/**
	 * Stores every setting as given, without the clamping the setters apply, so minQuality may
	 * start above maxQuality or outside 0 to 1.
	 */
	public CodecEncoderControl(Codec codec, 
							   float minQuality, 
							   float maxQuality, 
							   boolean bitRateShaping, 
							   float minFrameRate,
							   boolean cpuLoadMgt,
							   boolean errorResilience,
							   boolean keyFrameIncremental,
							   boolean compatibility,
							   float complexity,
							   boolean adaptiveQuantization,
							   boolean trellisQuantization,
							   boolean rateDistortionQP,
							   boolean rateDistortionCBP,
							   boolean controlsEnabled) {
		this.codec = codec;
		this.minQuality = minQuality;
		this.maxQuality = maxQuality;
		this.bitRateShaping = bitRateShaping; 
		this.minFrameRate = minFrameRate;
		this.cpuLoadMgt = cpuLoadMgt;
		this.errorResilience = errorResilience;
		this.keyFrameIncremental = keyFrameIncremental;
		this.compatibility = compatibility;
		this.complexity = complexity;
		this.adaptiveQuantization = adaptiveQuantization;
		this.trellisQuantization = trellisQuantization;
		this.rateDistortionQP = rateDistortionQP;
		this.rateDistortionCBP = rateDistortionCBP;
		this.controlsEnabled = controlsEnabled;
	}
	
    public String getParameters() {
    	return null;
    }
    
    public byte[] getExtraData(String name) {
    	return null;    	
    }

    public long getFrameNumber() {
    	return 0;
    }
    
	public boolean fastUpdatePicture() {
		return false;
	}
	public boolean fastUpdateMB(int GOB, int MB) {
	    return false;
	}
	
    /**
     * Clamps first to 0 to 1, then to no more than maxQuality, and returns the stored value so a
     * caller can see the adjustment. Example: q = 1.3 with maxQuality 0.8 becomes 1.0, then 0.8,
     * and 0.8 is returned.
     */
    public float setMinQuality(float q) {
    	if (q < 0f) {
    		q = 0f;
    	}
    	if (q > 1.0f) {
    		q = 1.0f;
    	}
    	if (q > maxQuality) {
    		q = maxQuality;
    	}
    	minQuality = q;
    	return minQuality;
    }
    public float getMinQuality() {
    	return minQuality;
    }
    
    /**
     * Mirror of setMinQuality: clamps to 0 to 1, then raises the value to at least minQuality.
     * Example: q = -0.2 with minQuality 0.3 becomes 0, then 0.3.
     */
    public float setMaxQuality(float q) {
    	if (q < 0f) {
    		q = 0f;
    	}
    	if (q > 1.0f) {
    		q = 1.0f;
    	}
    	if (q < minQuality) {
    		q = minQuality;
    	}
       	maxQuality = q;
       	return maxQuality;
    }
    public float getMaxQuality() {
    	return maxQuality;
    }
    
    /**
     * Returns the stored flag; the checkbox listener uses this return value to set the box's
     * state.
     */
    public boolean setBitRateShaping(boolean b) {
    	return bitRateShaping;
    }
    public boolean getBitRateShaping() {
    	return bitRateShaping;
    }
    
    /**
     * Only the lower end is clamped: a negative rate becomes 0, and there is no upper limit.
     */
    public float setMinFrameRate(float fps) {
    	if (fps < 0.0f) {
    		fps = 0f;
    	}
    	minFrameRate = fps;
    	return minFrameRate;
    }
    public float getMinFrameRate() {
     	return minFrameRate;
    }
    
    public boolean setCpuLoadMgt(boolean b) {
    	return cpuLoadMgt;
	}
    public boolean getCpuLoadMgt() {
    	return cpuLoadMgt;
   	}

    public boolean setErrorResilience(boolean b) {
    	return errorResilience;
	}
    public boolean getErrorResilience() {
    	return errorResilience;
	}
    
    public boolean setKeyFrameIncremental(boolean b) {
    	return keyFrameIncremental;
	}
    public boolean getKeyFrameIncremental() {
    	return keyFrameIncremental;
	}
    
    public boolean setCompatibility(boolean b) {
        return compatibility;
    }
    public boolean getCompatibility() {
        return compatibility;
    }       

    /**
     * Clamps to 0 to 1 with no link to any other field; for example 1.7 is stored and returned as
     * 1.0.
     */
    public float setComplexity(float q) {
    	if (q < 0f) {
    		q = 0f;
    	}
    	if (q > 1.0f) {
    		q = 1.0f;
    	}
    	complexity = q;
    	return complexity;
    }
    public float getComplexity() {
    	return complexity;
	}

    /**
     * The constructor flag serves as both the supported answer and the current value.
     */
    public boolean isAdaptiveQuantizationSupported() {
    	return adaptiveQuantization;
    }
    public boolean setAdaptiveQuantization(boolean b) {
    	return adaptiveQuantization;
    }
    public boolean getAdaptiveQuantization() {
    	return adaptiveQuantization;
    }

    public boolean isTrellisQuantizationSupported() {
    	return trellisQuantization;
    }
    public boolean setTrellisQuantization(boolean b) {
    	return trellisQuantization;
    }
    public boolean getTrellisQuantization() {
    	return trellisQuantization;
    }

    public boolean isRateDistortionQPSupported() {
    	return rateDistortionQP;
    }
    public boolean setRateDistortionQP(boolean b) {
    	return rateDistortionQP;
	}
    public boolean getRateDistortionQP() {
    	return rateDistortionQP;
    }

    public boolean isRateDistortionCBPSupported() {
    	return rateDistortionCBP;
    }
    public boolean setRateDistortionCBP(boolean b) {
    	return rateDistortionCBP;
	}
    public boolean getRateDistortionCBP() {
    	return rateDistortionCBP;
    }
        
    /**
     * Builds the panel once and caches it in controlComponent. Every setter is looked up with
     * getMethod on the runtime class. If any lookup or widget construction throws, the error is
     * traced, nothing is cached, null is returned, and the next call tries the whole build again.
     */
    public Component getControlComponent() {
 		
    	if (controlComponent == null) {
 			try {
 				// Parameter type arrays for getMethod; the primitive types are needed because the
 				// setters take float and boolean, not the wrapper classes.
 				Class[] boolSignature = { Boolean.TYPE };
 				Class[] floatSignature = { Float.TYPE };
 				GridBagLayout gbag = new GridBagLayout();
 				Panel panel = new Panel();
 				panel.setLayout(gbag);
 				
 			    // One constraints object serves every row, which works because
 			    // GridBagLayout.setConstraints stores a copy. REMAINDER puts each row on a line of
 			    // its own, and LINE_START aligns it to the left.
 			    GridBagConstraints g = new GridBagConstraints();
 			    g.anchor = GridBagConstraints.LINE_START;
 			    g.gridwidth = GridBagConstraints.REMAINDER;
 			    
 			   Panel minQualityPanel = new Panel();
 			   minQualityPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
 			   minQualityPanel.add(new Label("Min Quality", Label.LEFT));
 			   // The slider starts at the quality scaled by 100, so 0.5 shows as 50; the listener
 			   // divides by the same 100 to go back.
 			   SliderComp minQualitySlider = new SliderComp("", 0, 100, getMinQuality()*100);
 			   // The scale given here must match the multiplier used for the slider's start value,
 			   // or the value set and the value shown drift apart.
 			   minQualitySlider.setActionListener(new SliderListener(minQualitySlider, 100.0f, this, this.getClass().getMethod("setMinQuality", floatSignature)));
 			   minQualityPanel.add(minQualitySlider);
 			   minQualityPanel.invalidate();
 			   gbag.setConstraints(minQualityPanel, g);
 			   panel.add(minQualityPanel);
 			   
 			  Panel maxQualityPanel = new Panel();
 			  maxQualityPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
 			  maxQualityPanel.add(new Label("Max Quality", Label.LEFT));
 			  SliderComp maxQualitySlider = new SliderComp("", 0, 100, getMaxQuality()*100);
 			  maxQualitySlider.setActionListener(new SliderListener(maxQualitySlider, 100.0f, this, this.getClass().getMethod("setMaxQuality", floatSignature)));
 			  maxQualityPanel.add(maxQualitySlider);
 			  maxQualityPanel.invalidate();
 			  gbag.setConstraints(maxQualityPanel, g);
 			  panel.add(maxQualityPanel);
 			  
 			  Panel bitRateShapingPanel  =new Panel();
 			  bitRateShapingPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
 			  bitRateShapingPanel.add(new Label("Bit Rate Shaping", Label.LEFT));
 			  // Unlabeled checkbox starting at the current flag; the Label placed before it
 			  // carries the name.
 			  Checkbox bitRateShapingCheckbox = new Checkbox(null, null, getBitRateShaping());
 			  bitRateShapingCheckbox.setEnabled(controlsEnabled);
 			  bitRateShapingCheckbox.addItemListener(new CheckboxListener(bitRateShapingCheckbox, this, this.getClass().getMethod("setBitRateShaping", boolSignature)));
 			  bitRateShapingPanel.add(bitRateShapingCheckbox);
 			  bitRateShapingPanel.invalidate();
 			  gbag.setConstraints(bitRateShapingPanel, g);
 			  panel.add(bitRateShapingPanel);
 			  
               Panel minFrameRatePanel = new Panel();
               minFrameRatePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
               minFrameRatePanel.add(new Label("Min Frame Rate", Label.LEFT));
               // The rate is shown as text via Float.toString, so 15 appears as "15.0".
               TextComp minFrameRateText = new TextComp("", Float.toString(getMinFrameRate()), 2, controlsEnabled);
               minFrameRateText.setActionListener(new TextListener(minFrameRateText, this, this.getClass().getMethod("setMinFrameRate", floatSignature)));
               minFrameRatePanel.add(minFrameRateText);
               minFrameRatePanel.invalidate();
               gbag.setConstraints(minFrameRatePanel, g);
               panel.add(minFrameRatePanel);

 			  Panel cpuLoadMgtPanel = new Panel();
 			  cpuLoadMgtPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
 			  cpuLoadMgtPanel.add(new Label("Cpu Load Mgt", Label.LEFT));
 			  Checkbox cpuLoadMgtCheckbox = new Checkbox(null, null, getCpuLoadMgt());
 			  cpuLoadMgtCheckbox.setEnabled(controlsEnabled);
 			  cpuLoadMgtCheckbox.addItemListener(new CheckboxListener(cpuLoadMgtCheckbox, this, this.getClass().getMethod("setCpuLoadMgt", boolSignature)));
 			  cpuLoadMgtPanel.add(cpuLoadMgtCheckbox);
 			  cpuLoadMgtPanel.invalidate();
 			  gbag.setConstraints(cpuLoadMgtPanel, g);
 			  panel.add(cpuLoadMgtPanel);
 			  
 			  Panel errorResiliencePanel = new Panel();
 			  errorResiliencePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
 			  errorResiliencePanel.add(new Label("Error Resilience", Label.LEFT));
 			  Checkbox errorResilienceCheckbox = new Checkbox(null, null, getErrorResilience());
 			  errorResilienceCheckbox.setEnabled(controlsEnabled);
 			  errorResilienceCheckbox.addItemListener(new CheckboxListener(errorResilienceCheckbox, this, this.getClass().getMethod("setErrorResilience", boolSignature)));
 			  errorResiliencePanel.add(errorResilienceCheckbox);
 			  errorResiliencePanel.invalidate();
 			  gbag.setConstraints(errorResiliencePanel, g);
 			  panel.add(errorResiliencePanel);
 			  
 			  Panel keyFrameIncrementalPanel = new Panel();
 			  keyFrameIncrementalPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
 			  keyFrameIncrementalPanel.add(new Label("Key Frame Incremental", Label.LEFT));
 			  Checkbox keyFrameIncrementalCheckbox = new Checkbox(null, null, getKeyFrameIncremental());
 			  keyFrameIncrementalCheckbox.setEnabled(controlsEnabled);
 			  keyFrameIncrementalCheckbox.addItemListener(new CheckboxListener(keyFrameIncrementalCheckbox, this, this.getClass().getMethod("setKeyFrameIncremental", boolSignature)));
 			  keyFrameIncrementalPanel.add(keyFrameIncrementalCheckbox);
 			  keyFrameIncrementalPanel.invalidate();
 			  gbag.setConstraints(keyFrameIncrementalPanel, g);
 			  panel.add(keyFrameIncrementalPanel);
 			  
 			  Panel compatibilityPanel = new Panel();
 			  compatibilityPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
 			  compatibilityPanel.add(new Label("Compatibility", Label.LEFT));
 			  Checkbox compatibilityCheckbox = new Checkbox(null, null, getCompatibility());
 			  compatibilityCheckbox.setEnabled(controlsEnabled);
 			  compatibilityCheckbox.addItemListener(new CheckboxListener(compatibilityCheckbox, this, this.getClass().getMethod("setCompatibility", boolSignature)));
 			  compatibilityPanel.add(compatibilityCheckbox);
 			  compatibilityPanel.invalidate();
 			  gbag.setConstraints(compatibilityPanel, g);
 			  panel.add(compatibilityPanel);
 			  
               Panel complexityPanel = new Panel();
               complexityPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
               complexityPanel.add(new Label("Complexity", Label.LEFT));
               // Same 100-to-1 scaling as the quality sliders; a complexity of 0.25 starts the
               // slider at 25.
               SliderComp complexitySlider = new SliderComp("", 0, 100, getComplexity()*100);
               complexitySlider.setActionListener(new SliderListener(complexitySlider, 100.0f, this, this.getClass().getMethod("setComplexity", floatSignature)));
               complexityPanel.add(complexitySlider);
               complexityPanel.invalidate();
               gbag.setConstraints(complexityPanel, g);
               panel.add(complexityPanel);
 			   
 			  Panel adaptiveQuantizationPanel = new Panel();
 			  adaptiveQuantizationPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
 			  adaptiveQuantizationPanel.add(new Label("Adaptive Quantization", Label.LEFT));
 			  Checkbox adaptiveQuantizationCheckbox = new Checkbox(null, null, getAdaptiveQuantization());
 			  adaptiveQuantizationCheckbox.setEnabled(controlsEnabled);
 			  adaptiveQuantizationCheckbox.addItemListener(new CheckboxListener(adaptiveQuantizationCheckbox, this, this.getClass().getMethod("setAdaptiveQuantization", boolSignature)));
 			  adaptiveQuantizationPanel.add(adaptiveQuantizationCheckbox);
 			  adaptiveQuantizationPanel.invalidate();
 			  gbag.setConstraints(adaptiveQuantizationPanel, g);
 			  panel.add(adaptiveQuantizationPanel);
 			  
 			  Panel trellisQuantizationPanel = new Panel();
 			  trellisQuantizationPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
 			  trellisQuantizationPanel.add(new Label("Trellis Quantization", Label.LEFT));
 			  Checkbox trellisQuantizationCheckbox = new Checkbox(null, null, getTrellisQuantization());
 			  trellisQuantizationCheckbox.setEnabled(controlsEnabled);
 			  trellisQuantizationCheckbox.addItemListener(new CheckboxListener(trellisQuantizationCheckbox, this, this.getClass().getMethod("setTrellisQuantization", boolSignature)));
 			  trellisQuantizationPanel.add(trellisQuantizationCheckbox);
 			  trellisQuantizationPanel.invalidate();
 			  gbag.setConstraints(trellisQuantizationPanel, g);
 			  panel.add(trellisQuantizationPanel);
 			  
 			  Panel rateDistortionQPPanel = new Panel();
 			  rateDistortionQPPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
 			  rateDistortionQPPanel.add(new Label("Rate Distortion QP", Label.LEFT));
 			  Checkbox rateDistortionQPCheckbox = new Checkbox(null, null, getRateDistortionQP());
 			  rateDistortionQPCheckbox.setEnabled(controlsEnabled);
 			  rateDistortionQPCheckbox.addItemListener(new CheckboxListener(rateDistortionQPCheckbox, this, this.getClass().getMethod("setRateDistortionQP", boolSignature)));
 			  rateDistortionQPPanel.add(rateDistortionQPCheckbox);
 			  rateDistortionQPPanel.invalidate();
 			  gbag.setConstraints(rateDistortionQPPanel, g);
 			  panel.add(rateDistortionQPPanel);
 			  
 			  Panel rateDistortionCBPPanel = new Panel();
 			  rateDistortionCBPPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
 			  rateDistortionCBPPanel.add(new Label("Rate Distortion CBP", Label.LEFT));
 			  Checkbox rateDistortionCBPCheckbox = new Checkbox(null, null, getRateDistortionCBP());
 			  rateDistortionCBPCheckbox.setEnabled(controlsEnabled);
 			  rateDistortionCBPCheckbox.addItemListener(new CheckboxListener(rateDistortionCBPCheckbox, this, this.getClass().getMethod("setRateDistortionCBP", boolSignature)));
 			  rateDistortionCBPPanel.add(rateDistortionCBPCheckbox);
 			  rateDistortionCBPPanel.invalidate();
 			  gbag.setConstraints(rateDistortionCBPPanel, g);
 			  panel.add(rateDistortionCBPPanel);
 			  
               // Assigned only after every row is added, so a failure partway leaves the cache
               // empty rather than holding a half-built panel.
               controlComponent = panel;
 			} catch (Exception e) {
 				Trace.write(this, "error, " + e);
 			}
 		}
         return controlComponent;
    }    
    
    /**
     * Connects a slider to a float setter, converting between slider units and setting units with
     * a fixed scale.
     */
    class SliderListener implements ActionListener {         

    	SliderComp slider;       
    	float scale;
    	Method method;
    	CodecEncoderControl owner;

    	public SliderListener(SliderComp slider, float scale, CodecEncoderControl owner, Method method) {
    		this.slider = slider;
    		this.scale = scale;
    		this.method = method;
    		this.owner = owner;
    	}

    	/**
    	 * Divides the slider position by scale, passes the result to the setter, then moves the
    	 * slider to the returned value times scale. Example: with minQuality's setter, maxQuality
    	 * 0.6, dragging to 75 sends 0.75, the setter returns 0.6, and the slider snaps back to 60.
    	 */
    	public void actionPerformed(ActionEvent e) {
       		Object result = null;
       		try {
       			float value = slider.getFloatValue() / scale;
       			Float[] parameters = { new Float(value) };
 			    // A failure inside the setter comes back wrapped in an exception from invoke and
 			    // is traced below, leaving the slider where the user put it.
 			    result = method.invoke(owner, (Object[]) parameters);
				// The write-back happens only when the setter returns a Float, which a float
				// return value becomes once boxed by reflection.
				if (result.getClass().isAssignableFrom(Class.forName("java.lang.Float"))) {
					slider.setValue(((Float)result).floatValue() * scale);
				}
        	} catch (Exception error) {
        		Trace.write(this, "error with method " + method + ", " + error);
        	}
    	}
    }
    
    /**
     * Connects a text field to a float setter with no scaling; used for the minimum frame rate.
     */
    class TextListener implements ActionListener {         

        TextComp textField;        
        Method method;
        CodecEncoderControl owner;

        public TextListener(TextComp textField, CodecEncoderControl owner, Method method) {
        	this.textField = textField;
        	this.method = method;
        	this.owner = owner;
        }

        /**
         * Reads the typed number, passes it to the setter, and replaces the text with the returned
         * value. Example: typing -5 into the frame rate field makes setMinFrameRate return 0.0, so
         * the field then shows "0.0".
         */
        public void actionPerformed(ActionEvent e) {
        	Object result = null;
        	try {
        		float value = textField.getFloatValue();
        		Float[] parameters = { new Float(value) };
        		result = method.invoke(owner, (Object[]) parameters);
        		if (result.getClass().isAssignableFrom(Class.forName("java.lang.Float"))) {
        			textField.setValue(((Float)result).toString());
        		}
        	} catch (Exception error) {
        		Trace.write(this, "error with method " + method + ", " + error);
        	}
        }
     }
    
    /**
     * Connects a checkbox to a boolean setter; after every change the box shows what the setter
     * returned, not what the user clicked.
     */
    class CheckboxListener implements ItemListener {         

    	Checkbox checkbox;    	
    	Method method;
    	CodecEncoderControl owner;

    	public CheckboxListener(Checkbox checkbox, CodecEncoderControl owner, Method method) {
    		this.checkbox = checkbox;
    		this.method = method;
    		this.owner = owner;
    	}

    	/**
    	 * Boxes the new state, calls the setter, and sets the box to true only when the result
    	 * equals Boolean.TRUE. With the setters above, which return the stored flag, clicking a
    	 * box returns it to the value held by the control.
    	 */
    	public void itemStateChanged(ItemEvent e) {
        	Object result = null;
        	try {
        		boolean state = checkbox.getState();
        		Boolean[] parameters = { state ? Boolean.TRUE : Boolean.FALSE };
       			result = method.invoke(owner, (Object[]) parameters);
        		// Runs inside the item event handler; Checkbox.setState does not fire another
        		// ItemEvent, so this does not loop back into the listener.
        		checkbox.setState(result.equals(Boolean.TRUE));
        	} catch (Exception error) {
        		Trace.write(this, "error with method " + method + ", " + error);
        	}
    	}
    }
}
