window.__hotVersion = "2";
