package com.melnodor.sb.adapter;

import com.melnodor.sb.operator.Operator;

/**
 * The super class of all output adapters.
 */
public abstract class OutputAdapter extends Operator implements IOutputAdapter {
}
