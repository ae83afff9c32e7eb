/*
 * Stand-in ERP server: (paths of issue 9).
 */
package com.syrizo.stub;

class CbDpRoutes {
    static void register(ErpStub s) {
    }
}
