// Stand-in for the FXall TCPI API's OfferToDealVariants: how a taker may deal on a quote
package com.fxall.constants;

public enum OfferToDealVariants {
    AT_QUOTE, AT_BEST, AT_LIMIT
}
