/*
 * Stand-in ERP server: (paths of issue 8).
 */
package com.syrizo.stub;

class InvDeoutRoutes {
    static void register(ErpStub s) {
    }
}
