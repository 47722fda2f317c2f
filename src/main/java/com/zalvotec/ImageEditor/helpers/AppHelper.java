/*
 * Rebuilds a fixed string from four constant fragments and returns it through a single static
 * method.
 */
package com.zalvotec.ImageEditor.helpers;

public class AppHelper {

    public static String getBase64EncodedPublicKey() {
    	
    	// The key is stored reversed and split into parts
    	final String pk1 = "BAQADIQfLdfMNZTsDaozU2SHVoxSETIOLWiySEAR9A9uNShyQRI1eL44ssaX+amBxe1pekFCbgU+kt+r7Z0zhYtclrQpCTeyIW";
    	final String pk2 = "ic2K5bc77wO9yQYaIp7asfYsTjxtLQcevyUXII7I9Ih+iSSNrJBNBa6pA3lPwl/EY40fSSfDyrn7pfq0LawX1pXMDFp+1UrYfj";
    	final String pk3 = "FPZFKytm87GrhadbLzkGxmpNPkVm5mzmm3zB/w6/00ZCw5qYKBZbEKKpiEVN3VkALJ/gw0sKSeDSGhNC5EQYm5tfbsXstBQ/HM";
    	final String pk4 = "KuZAaVlGw0emW66onXgdokO6NdUVIeCbw/2XHo3deXLrEbzzCw07ZwAEQACKgCBIIMA8QACOAAFEQAB0w9GikhqkgBNAjIBIIM";
    	
    	// Joins pk1 to pk4 and then reverses the whole string, so pk4's last character comes
    	// first. Editing or reordering any fragment changes the result.
    	return new StringBuilder(pk1+pk2+pk3+pk4).reverse().toString();
    	   	
    }
}
