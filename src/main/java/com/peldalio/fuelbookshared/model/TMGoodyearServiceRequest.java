/*
 * Minimal KHRootObject subclass whose only behavior is returning its fixed model name.
 */
package com.peldalio.fuelbookshared.model;

import net.midario.khtoolbox.data.KHRootObject;

public class TMGoodyearServiceRequest extends KHRootObject 
{
  @Override
  public String getModelName()
  {
    return "TMGoodyearServiceRequest";
  }
}
