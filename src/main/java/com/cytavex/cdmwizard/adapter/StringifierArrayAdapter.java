package com.cytavex.cdmwizard.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import rx.functions.Func1;

/**
 * Represents the Array Adapter class which takes care of the converting the array of objects into a
 * list view.
 *
 */
public class StringifierArrayAdapter<T> extends ArrayAdapter<T> {

  private Func1<T, CharSequence> stringifier = o -> o.toString();

  /**
   * The resource indicating what views to inflate to display the content of this
   * array adapter.
   */
  private final int mResource;

  /**
   * The resource indicating what views to inflate to display the content of this
   * array adapter in a drop down widget.
   */
  private int mDropDownResource;

  /**
   * If the inflated resource is not a TextView, {@link #mFieldId} is used to find
   * a TextView inside the inflated views hierarchy. This field must contain the
   * identifier that matches the one defined in the resource file.
   */
  private int mFieldId = 0;

  /**
   * Constructor
   *
   * @param context The current context.
   * @param resource The resource ID for a layout file containing a TextView to use when
   *                 instantiating views.
   */
  public StringifierArrayAdapter(Context context, int resource) {
    super(context, resource);
    mResource = mDropDownResource = resource;
  }

  /**
   * Constructor
   *
   * @param context The current context.
   * @param resource The resource ID for a layout file containing a layout to use when
   *                 instantiating views.
   * @param textViewResourceId The id of the TextView within the layout resource to be populated
   */
  public StringifierArrayAdapter(Context context, int resource, int textViewResourceId) {
    super(context, resource, textViewResourceId);
    mResource = mDropDownResource = resource;
    mFieldId = textViewResourceId;
  }

  /**
   * Constructor
   *
   * @param context The current context.
   * @param resource The resource ID for a layout file containing a TextView to use when
   *                 instantiating views.
   * @param objects The objects to represent in the ListView.
   */
  public StringifierArrayAdapter(Context context, int resource, T[] objects) {
    super(context, resource, objects);
    mResource = mDropDownResource = resource;
  }

  /**
   * Constructor
   *
   * @param context The current context.
   * @param resource The resource ID for a layout file containing a TextView to use when
   *                 instantiating views.
   * @param textViewResourceId The id of the TextView within the layout resource to be populated
   * @param objects The objects to represent in the ListView.
   */
  public StringifierArrayAdapter(Context context, int resource, int textViewResourceId, T[]
      objects) {
    super(context, resource, textViewResourceId, objects);
    mResource = mDropDownResource = resource;
    mFieldId = textViewResourceId;
  }

  /**
   * Constructor
   *
   * @param context The current context.
   * @param resource The resource ID for a layout file containing a TextView to use when
   *                 instantiating views.
   * @param objects The objects to represent in the ListView.
   */
  public StringifierArrayAdapter(Context context, int resource, List<T> objects) {
    super(context, resource, objects);
    mResource = mDropDownResource = resource;
  }

  /**
   * Constructor
   *
   * @param context The current context.
   * @param resource The resource ID for a layout file containing a TextView to use when
   *                 instantiating views.
   * @param textViewResourceId The id of the TextView within the layout resource to be populated
   * @param objects The objects to represent in the ListView.
   */
  public StringifierArrayAdapter(Context context, int resource, int textViewResourceId,
      List<T> objects) {
    super(context, resource, textViewResourceId, objects);
    mResource = mDropDownResource = resource;
    mFieldId = textViewResourceId;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    return createViewFromResource(position, convertView, parent, mResource);
  }

  private View createViewFromResource(int position, View convertView, ViewGroup parent,
      int resource) {
    View view;
    TextView text;

    if (convertView == null) {
      view = LayoutInflater.from(parent.getContext()).inflate(resource, parent, false);
    } else {
      view = convertView;
    }

    try {
      if (mFieldId == 0) {
        //  If no custom field is assigned, assume the whole resource is a TextView
        text = (TextView) view;
      } else {
        //  Otherwise, find the TextView field within the layout
        text = (TextView) view.findViewById(mFieldId);
      }
    } catch (ClassCastException e) {
      Log.e("ArrayAdapter", "You must supply a resource ID for a TextView");
      throw new IllegalStateException(
          "ArrayAdapter requires the resource ID to be a TextView", e);
    }

    T item = getItem(position);
    text.setText(stringifier.call(item));

    return view;
  }

  /**
   * <p>Sets the layout resource to create the drop down views.</p>
   *
   * @param resource the layout resource defining the drop down views
   * @see #getDropDownView(int, android.view.View, android.view.ViewGroup)
   */
  @Override
  public void setDropDownViewResource(int resource) {
    this.mDropDownResource = resource;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public View getDropDownView(int position, View convertView, ViewGroup parent) {
    return createViewFromResource(position, convertView, parent, mDropDownResource);
  }

  public void setStringifier(Func1<T, CharSequence> stringifier) {
    this.stringifier = stringifier;
  }

  /**
   * Creates a new ArrayAdapter from external resources. The content of the array is obtained
   * through
   * {@link android.content.res.Resources#getTextArray(int)}.
   *
   * @param context The application's environment.
   * @param textArrayResId The identifier of the array to use as the data source.
   * @param textViewResId The identifier of the layout used to create views.
   *
   * @return An ArrayAdapter<CharSequence>.
   */
  public static StringifierArrayAdapter<CharSequence> createFromResource(Context context,
      int textArrayResId, int textViewResId) {
    CharSequence[] strings = context.getResources().getTextArray(textArrayResId);
    return new StringifierArrayAdapter<>(context, textViewResId, strings);
  }
}
