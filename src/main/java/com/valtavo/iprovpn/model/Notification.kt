/*
 * Plain holder for a notification's id, title and HTML body.
 */
package com.valtavo.iprovpn.model

class Notification(var id: String,
                   var title:String,
                   var html:String){
}
