package com.nornera.android.private_;

import android.os.Bundle;

/**
 * Internal location request running in crowdsourcing mode.
 */
public class CrowdsourcingLocationRequest extends LegacyLocationRequest
{
  /**
   * Inherits the direct, same-thread delivery to the internal listener from LegacyLocationRequest.
   */
  @Override
  public PowerMode getAccuracy()
  {
    return PowerMode.CROWDSOURCING;
  }

  @Override
  public Bundle getExtras()
  {
    return null;
  }
}
