package com.solrafen.snappii.network.commands;

/** A command that ends a session: the standard logout or the OAuth logout. */
public interface ILogoutCommand extends ApiRequest {
}
