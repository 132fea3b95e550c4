package com.selrobex.drasator.pack.replication;

/** <p>The server is not a member of a cluster (503).</p> */
public class NotInCluster extends RuntimeException {
}
