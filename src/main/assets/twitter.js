// Stand-in for the Twitter widgets script the article pages include: it loads no widget.
window.twttr = window.twttr || { widgets: { load: function () {} } };
