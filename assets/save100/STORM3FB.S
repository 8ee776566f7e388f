STORM3FB.S placeholder: stands in for the bundled 100% save (game data that is not here).
