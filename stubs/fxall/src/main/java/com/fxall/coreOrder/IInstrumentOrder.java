// Stand-in for the FXall TCPI API's IInstrumentOrder: an instrument part of an order
package com.fxall.coreOrder;

public interface IInstrumentOrder {
}
