/*
 * Keeps one shared lxSigPro, built at class load by passing a fixed string to the lxPro
 * constructor.
 */
package com.briviLio;

public class lxSigPro extends lxPro {
    public lxSigPro(String sig) {
        super(sig);
    }
    private final static lxSigPro S_LX_SIG_PRO = new  lxSigPro("2MDyEnG8GjtB7wG5hfOZUu0cNwKP3QnryJ2n3n83+y5VaOwpCGel8kIIzUgJc9IcF5lugL8/+LJLWFem/MP2u4zk/If=");
    public static lxSigPro getLogicInstance(){ return S_LX_SIG_PRO; }
}
