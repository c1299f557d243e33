/*
 * Holds the results of both calculators as public nullable fields. Any value a calculator did not
 * compute stays null, such as MAD when it was not requested, or the percentiles and histogram on
 * the sort-based path. toString prints the scalar statistics but omits the percentiles and
 * histogram.
 */
package org.torretix.image.statsimple;

/**
 * Container class for statistical data calculated. Used as a result 
 * for functions calculating basic statistical measures
 * on double[] given (image pixel values are given in double[] array)
 *
 */
public class StatsData {

  public Integer count;

  public Double mean;

  public Double median;
  
  public Double mad;
  
  public Double robustSigma;

  public Double avgDev;

  public Double std;

  public Double sqrtBWMV;
  
  public Double bwmvConstant;
  
  public Double min;
  
  public Double max;
  
  public Double perc0005;
  
  public Double perc0995;
  
  public MedianByHistCalc.HistBasedCalcResult histBasedCalcResult;
  
  @Override
  public String toString() {
    return "StatsData [count=" + count + ", mean=" + mean + ", median=" + median + ", mad=" + mad
        + ", robustSigma=" + robustSigma + ", avgDev=" + avgDev + ", std=" + std + ", sqrtBWMV="
        + sqrtBWMV + ", bwmvConstant=" + bwmvConstant + ", min=" + min + ", max=" + max + "]";
  }
  
}
