/*
 * Declares a Firebase messaging service that keeps all of the library's default handling.
 */
package com.cyvafen.coloring.artist;

import com.google.firebase.messaging.FirebaseMessagingService;

public class MessagingService extends FirebaseMessagingService {
}
