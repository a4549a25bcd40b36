package com.qualabex.architect.example;

import com.qualabex.architect.DataType;
import com.qualabex.architect.FieldInformation;
import com.qualabex.architect.SimpleStepAdapter;
import com.qualabex.architect.StepException;

import java.math.BigDecimal;
import java.util.HashMap;

/**
 * This class is not meant to be anything except an example.
 * <p>
 * This class works with fields of integer or real type, nothing else.  The
 * input parameter should be the name of an existing field, and the value to add
 * the named field's value.  To input that value requires the user to 
 * know in advance the structure of the file.
 */
public class SimpleStepExample
extends SimpleStepAdapter {

    private String mFieldToAdd;
    private DataType mFieldToAddType;
    private BigDecimal mValueToAdd;
    
    static final String FIELD_TO_ADD = "Field for arithmetic operation";
    static final String SUM_FIELD = "sample_added";
    static final String VALUE_TO_ADD = "Value to add to the field";
    
    public SimpleStepExample() {
        super();
        mParameterValues = new HashMap<String, String>();
        // The array order fixes the parameter indices: 0 is the field name and 1 is the value to
        // add.
        mParameterNames = new String[2];
        mParameterNames[0] = FIELD_TO_ADD;
        mParameterNames[1] = VALUE_TO_ADD;
    }
    
    public void processRow()
    throws StepException {
        Object value = mValues.get(mFieldToAdd);
        if (null == value) {
            // A null input yields a null sum instead of an exception.
            mValues.put(SUM_FIELD, value);
            return;
        }
        if (DataType.REAL == mFieldToAddType) {
            mValues.put(SUM_FIELD, ((BigDecimal)value).add(mValueToAdd));
        } else {
            // An int converts to double exactly, so new BigDecimal gives the exact integer.
            // Example: 7 plus 2.5 gives 9.5.
            double valueAsDouble = ((Integer)value).intValue(); 
            BigDecimal result = mValueToAdd.add(new BigDecimal(valueAsDouble));
            mValues.put(SUM_FIELD, result);
        }
    }    
    
    public void validateInputs()
    throws StepException {
        // One slot per input field plus the sum, which is always last.
        mOutputFields = new FieldInformation[mInputFields.length + 1];
        try {
            mValueToAdd =
                    new BigDecimal(mParameterValues.get(VALUE_TO_ADD));
        } catch (NullPointerException e) {
            throw new StepException("The '" + VALUE_TO_ADD +
                    "' parameter must be specified.");
        } catch (NumberFormatException e) {
            throw new StepException("The '"+VALUE_TO_ADD+"' parameters must "
                    + "be a number.");
        }
        if (null == mParameterValues.get(FIELD_TO_ADD)){
            throw new StepException("The '"+FIELD_TO_ADD +
                    "' parameter must be specified.");
        }
        // Cleared first so that a field found in an earlier validation cannot satisfy this one.
        mFieldToAdd = null;
        for (int i = 0; i < mInputFields.length; i++) {
            /*
             * Every input field is passed through to the output unchanged.
             */
            mOutputFields[i] = mInputFields[i];
            if (mInputFields[i].getName()
                    .equals(mParameterValues.get(FIELD_TO_ADD))) {
                /*
                 * Only integer and real fields can have a value added to them.
                 */
                if (DataType.INTEGER != mInputFields[i].getType() &&
                        DataType.REAL != mInputFields[i].getType()) {
                    throw new StepException("Incorrect field type. Must be " +
                            "integer or real.");
                }
                // With duplicate names the last match wins, and every match must pass the type
                // check.
                mFieldToAdd = mInputFields[i].getName();
                mFieldToAddType = mInputFields[i].getType();
            }
        }
        if (null == mFieldToAdd) {
            /*
             * The configured field name matches no input field.
             */
            throw new StepException("Could not find field named '" +
                    mParameterValues.get(FIELD_TO_ADD) + "' in input.");
        }
        
        /*
         * The sum is appended to the output as a real field.
         */
        mOutputFields[mInputFields.length] =
                new FieldInformation(SUM_FIELD, DataType.REAL, 0);
    }
}
