package com.galmerio.mdm;

/**
 * Stand-in for the policy library's CC-mode precondition entry (see README); nothing reads its
 * members.
 */
public class CCModePrecondition {
}
